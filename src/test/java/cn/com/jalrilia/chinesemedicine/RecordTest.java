/*
 * Checks the screens for first-visit records, follow-up records and the recipes attached to
 * either, all opened from a patient's file. patientFile sets up on the server a new doctor with
 * one template and one patient, optionally with a first-visit record, and opens the file. The
 * tests then fill record sections through the voice and text panels, answer the image and video
 * picker with files made in the cache, and attach templates through the template picker. After
 * saving, they read the stored record back with record(index). Because record() builds its request
 * from patientId, patientFile must run first in every test.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jay.daguerre.Daguerre;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import cn.com.jalrilia.chinesemedicine.activity.AddFollowActivity;
import cn.com.jalrilia.chinesemedicine.activity.AddPrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.AddRecordActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.SelectPrescribeActivity;
import cn.com.jalrilia.chinesemedicine.constant.Api;

/** First-visit records, follow-up records, and recipes on records. */
public class RecordTest extends RecordTestSupport {

    /**
     * Set by patientFile from the server's create-patient answer; record() and the intent checks
     * read it.
     */
    private int patientId;

    /** A new doctor with a template and a patient of his own, the patient's file open. */
    private PatientInfoActivity patientFile(boolean withRecord) throws Exception {
        loginNewDoctor();
        template("桂枝汤", "桂枝", "9");
        // The patient is created directly on the server, and its id is taken from the "data"
        // object.
        patientId = call("POST", Api.CREATE_PATIENT, "name", "王小五", "phone", "13712345678", "sex", "1")
                .getAsJsonObject("data").get("id").getAsInt();
        if (withRecord) {
            // With a record, the symptom is stored as a first-visit record, so the file's foot row
            // later opens the record screen in edit mode.
            call("POST", Api.POST_CREATE_RECORD, "patient_id", "" + patientId, "is_first", "1", "symptom", "咳嗽三天");
        }
        PatientInfoActivity file = start(PatientInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientInfoActivity.class).putExtra("patient_id", patientId));
        settle();
        return file;
    }

    private static RecyclerView rv(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The record screen from the file's foot row. */
    private AddRecordActivity openRecord(PatientInfoActivity file) {
        // The foot row with this text opens the record screen. It is a new record without a saved
        // one and an edit of the saved record with one, as the edit test's title check shows.
        click(row(rv(file, R.id.layout_patient_info_rv_content), "完善病历"));
        return (AddRecordActivity) open(file);
    }

    private static View section(Activity a, int section, int part) {
        // The part is looked up inside its section because the sections reuse the same part ids,
        // so a lookup from the activity would hit the first section.
        return a.findViewById(section).findViewById(part);
    }

    /** The voice panel is open: record the words, stop, and take the result through the text panel. */
    private static void speak(Activity a, String words) {
        // The first click starts listening and the second stops it. The text given to speak must
        // then arrive in the text panel, which is asserted before that panel is confirmed.
        click(a, R.id.dialog_add_record_voice_start);
        EventManagerFactory.speak(words);
        click(a, R.id.dialog_add_record_voice_start);
        click(a, R.id.dialog_add_record_voice_confirm);
        assertEquals(words, text(a, R.id.dialog_add_record_text_content));
        click(a, R.id.dialog_add_record_text_confirm);
    }

    /** The text panel is open: type and confirm. */
    private static void type(Activity a, String words) {
        ((EditText) a.findViewById(R.id.dialog_add_record_text_content)).setText(words);
        click(a, R.id.dialog_add_record_text_confirm);
    }

    private static ArrayList<String> files(String prefix, int n, long size) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A nanoTime suffix keeps the names distinct when the same prefix is used more than
            // once.
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), prefix + i + "_" + System.nanoTime() + ".jpg");
            if (size > 0) {
                // setLength gives a file of the asked size without writing its content, for
                // example 11 MB for the video.
                try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                    r.setLength(size);
                }
            } else {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    // Without a size, the file is just five bytes.
                    out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
                }
            }
            paths.add(f.getPath());
        }
        return paths;
    }

    /** Taps a picker slot and answers the picker with the files; returns the most it allowed. */
    private static int pick(Activity a, View slot, ArrayList<String> paths) {
        click(slot);
        // The picker is started for a result and then answered with the given paths as its
        // selection.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Daguerre.EXTRA_RESULT_SELECTION, paths));
        // The returned limit is what the screen allowed for that slot. For example, it is 3 for an
        // empty tongue list and 1 once two tongue photos are in.
        return asked.intent.getIntExtra(Daguerre.EXTRA_MAX_SELECTABLE, 0);
    }

    /** Ticks the template in the recipe picker and confirms. */
    private static void chooseTemplate(Activity from, String name) {
        tick((SelectPrescribeActivity) open(from), name);
    }

    private static void tick(SelectPrescribeActivity select, String name) {
        // The row's tick box is clicked, not the row, because a row click opens the template form
        // instead.
        click(row(rv(select, R.id.select_prescribe_rv_list), name).findViewById(R.id.item_prescribe_select));
        click(select, R.id.toolbar_right_iv);
        // Confirming must finish the picker, which hands the ticked template back to the screen.
        assertTrue(select.isFinishing());
    }

    /** Beside the 桂枝汤 on the screen, takes 桂枝汤 again, renamed in the picker, and changes this second one's daily doses. */
    private static void secondFromTheSameTemplate(Activity screen) {
        click(screen, R.id.add_record_menu_rl_cf);
        SelectPrescribeActivity select = (SelectPrescribeActivity) open(screen);
        // Tapping the row body opens the template form; after the rename is saved, the picker
        // lists the template under the new name.
        click(row(rv(select, R.id.select_prescribe_rv_list), "桂枝汤"));
        AddPrescribeActivity rename = (AddPrescribeActivity) open(select);
        ((EditText) rename.findViewById(R.id.add_prescribe_edit_name)).setText("桂枝加味");
        click(rename, R.id.add_prescribe_save);
        tick(select, "桂枝加味");
        RecyclerView recipes = rv(screen, R.id.add_record_cf_rv);
        // Row 1 is the second recipe, so only its daily doses change to 2; the first keeps 1.
        click(rows(recipes).get(1));
        AddPrescribeActivity form = (AddPrescribeActivity) open(screen);
        ((EditText) form.findViewById(R.id.add_prescribe_et_doseDay)).setText("2");
        click(form, R.id.add_prescribe_save);
        assertEquals("桂枝汤|删除|\n桂枝加味|删除|\n", texts(recipes));
    }

    /** The saved record's recipes as name:daily doses. */
    private static String recipes(JsonObject record) {
        // Each recipe becomes "name:daily_dose" followed by a space, which gives strings such as
        // "桂枝汤:1 桂枝加味:2 " with a trailing space.
        StringBuilder b = new StringBuilder();
        for (com.google.gson.JsonElement r : record.getAsJsonArray("recipes")) {
            b.append(r.getAsJsonObject().get("name").getAsString()).append(':')
                    .append(r.getAsJsonObject().get("daily_dose").getAsInt()).append(' ');
        }
        return b.toString();
    }

    private JsonObject record(int index) throws Exception {
        // Two requests are made: the patient with records included gives the id at the index, then
        // the full record is fetched by that id. In the follow-up test, index 0 is the setup's
        // first visit and index 1 is the follow-up.
        JsonArray records = call("GET", Api.GET_PATIENT.replace("{id}", "" + patientId) + "?include=records")
                .getAsJsonObject("data").getAsJsonArray("records");
        int id = records.get(index).getAsJsonObject().get("id").getAsInt();
        return call("GET", Api.GET_RECORD_ID.replace("{id}", "" + id)).getAsJsonObject("data");
    }

    @Test
    public void firstVisitRecordWithVoiceTextPhotosVideoAndRecipe() throws Exception {
        PatientInfoActivity file = patientFile(false);
        AddRecordActivity add = openRecord(file);
        // The screen receives the patient id through its intent.
        assertEquals(patientId, add.getIntent().getIntExtra("patient_id", 0));

        click(section(add, R.id.add_record_rml_zs, R.id.layout_record_menu_rl_title));
        speak(add, "头痛三天");
        // The content row reopens the text panel filled with the spoken words, so typing replaces
        // them.
        click(section(add, R.id.add_record_rml_zs, R.id.layout_record_menu_rl_content));
        assertEquals("头痛三天", text(add, R.id.dialog_add_record_text_content));
        type(add, "头痛三天，恶风");
        click(section(add, R.id.add_record_rml_zd, R.id.layout_record_menu_rl_title));
        // The voice panel's edit button switches to the text panel, and so does the remark field
        // later.
        click(add, R.id.dialog_add_record_voice_edit);
        type(add, "太阳中风");
        click(add, R.id.add_record_et_remark);
        click(add, R.id.dialog_add_record_voice_edit);
        type(add, "避风寒");

        RecyclerView tongue = rv(add, R.id.add_record_rv_fur_images);
        pick(add, rows(tongue).get(0), files("tongue", 1, 0));
        // The tongue counter reads 1 out of a maximum of 3 and updates asynchronously, hence the
        // wait.
        waitFor(() -> text(add, R.id.add_record_tv_fur).equals("舌像照片1/3"));
        RecyclerView photos = rv(add, R.id.add_record_rv_medical_images);
        pick(add, rows(photos).get(0), files("record", 1, 0));
        waitFor(() -> text(add, R.id.add_record_tv_medical).equals("病历照片1/6"));
        // a video above 10 MB goes through the compressor first
        pick(add, add.findViewById(R.id.add_record_iv_video), files("video", 1, 11L << 20));
        // The close icon appears once the video, after compression, is attached.
        waitFor(() -> add.findViewById(R.id.add_record_iv_video_close).getVisibility() == View.VISIBLE);
        click(add, R.id.add_record_tv_video_hint);
        // Tapping the video hint opens the input dialog, and only its value field is filled.
        EditText hint = dialog().findViewById(R.id.dialog_input_team_name_et_value);
        hint.setText("舌淡红苔薄白");
        click(dialog().findViewById(R.id.dialog_input_team_name_tv_confirm));
        assertEquals("舌淡红苔薄白", text(add, R.id.add_record_tv_video_hint));

        click(add, R.id.add_record_menu_rl_cf);
        chooseTemplate(add, "桂枝汤");
        // Each recipe row shows its name followed by a delete label.
        assertEquals("桂枝汤|删除|\n", texts(rv(add, R.id.add_record_cf_rv)));
        secondFromTheSameTemplate(add);

        click(add, R.id.add_record_save);
        assertTrue(toasted("保存成功"));
        assertTrue(add.isFinishing());
        String shown = texts(rv(file, R.id.layout_patient_info_rv_content));
        assertTrue(shown, shown.contains("头痛三天，恶风") && shown.contains("太阳中风") && shown.contains("避风寒")
                && shown.contains("处方:桂枝汤") && shown.contains("桂枝9g"));
        // Three attachments: one tongue photo, one record photo and the video.
        assertEquals("共3张", text(file, R.id.item_record_head_layout_count));
        JsonObject saved = record(0);
        JsonObject video = saved.getAsJsonObject("attachments").getAsJsonArray("video").get(0).getAsJsonObject();
        assertEquals("舌淡红苔薄白", video.get("description").getAsString());
        // A record made from the foot row with no saved record is a first visit.
        assertTrue(saved.get("is_first").getAsBoolean());
        assertEquals("桂枝汤:1 桂枝加味:2 ", recipes(saved));
    }

    @Test
    public void allEmptyCheckAndPhotoLimits() throws Exception {
        AddRecordActivity add = openRecord(patientFile(false));
        // A save with every section empty is refused, and nothing reaches the server.
        click(add, R.id.add_record_save);
        assertEquals("请先填写信息再保存", toast());
        assertFalse(add.isFinishing());
        assertEquals(0, call("GET", Api.GET_PATIENT.replace("{id}", "" + patientId) + "?include=records")
                .getAsJsonObject("data").getAsJsonArray("records").size());

        RecyclerView tongue = rv(add, R.id.add_record_rv_fur_images);
        // An empty tongue list allows 3 and gets 2, so the add slot moves to index 2 and allows 3
        // − 2 = 1.
        assertEquals(3, pick(add, rows(tongue).get(0), files("t", 2, 0)));
        waitFor(() -> text(add, R.id.add_record_tv_fur).equals("舌像照片2/3"));
        assertEquals(1, pick(add, rows(tongue).get(2), files("t", 1, 0)));
        waitFor(() -> text(add, R.id.add_record_tv_fur).equals("舌像照片3/3"));
        for (View photo : rows(tongue)) {
            assertEquals(View.VISIBLE, photo.findViewById(R.id.item_add_record_image_iv_del).getVisibility());
        }
        // At the maximum the add slot is gone: all three rows are photos with delete icons.
        assertEquals(3, rows(tongue).size());

        RecyclerView photos = rv(add, R.id.add_record_rv_medical_images);
        assertEquals(6, pick(add, rows(photos).get(0), files("r", 6, 0)));
        waitFor(() -> text(add, R.id.add_record_tv_medical).equals("病历照片6/6"));
        assertEquals(6, rows(photos).size());
        // removing one gives back a slot for one more
        click(rows(photos).get(0).findViewById(R.id.item_add_record_image_iv_del));
        // Deleting a photo updates the counter at once, without waiting, and brings back an add
        // slot at index 5 that allows one more.
        assertEquals("病历照片5/6", text(add, R.id.add_record_tv_medical));
        assertEquals(1, pick(add, rows(photos).get(5), files("r", 1, 0)));
    }

    @Test
    public void recipesOnASavedRecordGoToTheServerAtOnce() throws Exception {
        PatientInfoActivity file = patientFile(true);
        // Fifteen more templates make 16, with the setup's template the oldest of them.
        for (int i = 1; i <= 15; i++) {
            template("方" + i, "甘草", "6");
        }
        AddRecordActivity edit = openRecord(file);
        assertEquals("编辑病历", text(edit, R.id.toolbar_title_tv));
        assertEquals("咳嗽三天", text(section(edit, R.id.add_record_rml_zs, R.id.layout_record_menu_et_content),
                R.id.layout_record_menu_et_content));
        RecyclerView recipes = rv(edit, R.id.add_record_cf_rv);
        click(edit, R.id.add_record_menu_rl_cf);
        // the oldest template comes on the second page
        SelectPrescribeActivity select = (SelectPrescribeActivity) open(edit);
        RecyclerView templates = rv(select, R.id.select_prescribe_rv_list);
        // The first page shows 15 templates plus one extra row.
        assertEquals(16, rows(templates).size());
        assertFalse(texts(templates).contains("桂枝汤"));
        // on a short screen the ticked row scrolls away; the rows laid out in its place show no tick
        click(row(templates, "方15").findViewById(R.id.item_prescribe_select));
        scrollToEnd(templates, 300);
        for (int i = 0; i < templates.getChildCount(); i++) {
            View box = templates.getChildAt(i).findViewById(R.id.item_prescribe_select);
            // A row without a tick box, such as the extra row, is skipped.
            assertTrue(box == null || !((CheckBox) box).isChecked());
        }
        // Scrolling to the end loaded the second page, which adds the oldest template as the 17th
        // row.
        assertEquals(17, rows(templates).size());
        // Unticking 方15 again leaves only the setup template to be added.
        click(row(templates, "方15").findViewById(R.id.item_prescribe_select));
        tick(select, "桂枝汤");
        assertEquals("桂枝汤|删除|\n", texts(recipes));
        // On a saved record the chosen recipe is stored on the server at once, without pressing
        // save.
        assertEquals("桂枝汤", record(0).getAsJsonArray("recipes").get(0).getAsJsonObject().get("name").getAsString());

        click(rows(recipes).get(0));
        AddPrescribeActivity form = (AddPrescribeActivity) open(edit);
        // Editing a recipe from a record changes only the record's copy; the template list on the
        // server keeps the old name.
        assertTrue(toasted("在此处修改处方, 不会影响处方模板"));
        ((EditText) form.findViewById(R.id.add_prescribe_edit_name)).setText("桂枝加葛根汤");
        click(form, R.id.add_prescribe_save);
        assertTrue(form.isFinishing());
        assertEquals("桂枝加葛根汤|删除|\n", texts(recipes));
        assertEquals("桂枝加葛根汤", record(0).getAsJsonArray("recipes").get(0).getAsJsonObject().get("name").getAsString());
        String kept = call("GET", Api.GET_PRESCRIPTIONS).toString();
        assertTrue(kept.contains("\"桂枝汤\"") && !kept.contains("桂枝加葛根汤"));

        click(rows(recipes).get(0).findViewById(R.id.item_record_recipe_del));
        MaterialDialog ask = (MaterialDialog) dialog();
        assertEquals("是否删除该处方", ask.getContentView().getText().toString());
        // Deleting a recipe from a saved record asks for confirmation first and then removes it
        // from the server.
        click(ask.getActionButton(DialogAction.POSITIVE));
        assertEquals("删除成功", toast());
        assertEquals("", texts(recipes));
        assertEquals(0, record(0).getAsJsonArray("recipes").size());

        // a section changed by text is put on the same record
        click(section(edit, R.id.add_record_rml_zs, R.id.layout_record_menu_rl_content));
        type(edit, "咳嗽五天");
        click(edit, R.id.add_record_save);
        assertTrue(toasted("保存成功"));
        // The changed symptom is saved onto the same record rather than a new one.
        assertEquals("咳嗽五天", record(0).get("symptom").getAsString());
        assertTrue(texts(rv(file, R.id.layout_patient_info_rv_content)).contains("咳嗽五天"));
    }

    @Test
    public void followUpRecordWithLocalRecipe() throws Exception {
        PatientInfoActivity file = patientFile(true);
        click(file, R.id.patient_info_add_record);
        // The file's add button opens the follow-up screen, which shows the patient's name.
        AddFollowActivity follow = (AddFollowActivity) open(file);
        assertEquals("王小五", text(follow, R.id.layout_patient_head_layout_name));
        click(follow, R.id.add_record_save);
        assertEquals("请先填写信息再保存", toast());

        click(section(follow, R.id.add_record_rml_zs, R.id.layout_record_menu_rl_title));
        speak(follow, "咳嗽减轻");
        RecyclerView recipes = rv(follow, R.id.add_record_cf_rv);
        click(follow, R.id.add_record_menu_rl_cf);
        chooseTemplate(follow, "桂枝汤");
        // not saved yet: the cross takes it off without asking
        Dialog before = dialog();
        click(rows(recipes).get(0).findViewById(R.id.item_record_recipe_del));
        // Equality with the earlier latest dialog shows that no confirmation appeared.
        assertEquals(before, dialog());
        assertEquals("", texts(recipes));
        click(follow, R.id.add_record_menu_rl_cf);
        chooseTemplate(follow, "桂枝汤");
        // edited here, it stays on the screen until the record is saved
        click(rows(recipes).get(0));
        AddPrescribeActivity form = (AddPrescribeActivity) open(follow);
        ((EditText) form.findViewById(R.id.add_prescribe_et_dose)).setText("5");
        click(form, R.id.add_prescribe_save);
        assertTrue(form.isFinishing());
        // The template still has 3 total doses, so the 5 typed here only changed the recipe on the
        // screen.
        assertEquals(3, call("GET", Api.GET_PRESCRIPTIONS).getAsJsonArray("data").get(0).getAsJsonObject()
                .get("all_dose").getAsInt());
        secondFromTheSameTemplate(follow);

        click(follow, R.id.add_record_save);
        assertTrue(follow.isFinishing());
        // Index 1 is the follow-up, because the setup's first-visit record sits at index 0.
        JsonObject saved = record(1);
        assertFalse(saved.get("is_first").getAsBoolean());
        assertEquals("咳嗽减轻", saved.get("symptom").getAsString());
        // The 5 total doses typed on the unsaved recipe were sent with the record.
        assertEquals(5, saved.getAsJsonArray("recipes").get(0).getAsJsonObject().get("all_dose").getAsInt());
        assertEquals("桂枝汤:1 桂枝加味:2 ", recipes(saved));
        // The file marks the new record as a follow-up.
        assertTrue(texts(rv(file, R.id.layout_patient_info_rv_content)).contains("复诊"));

        // opened again on the saved record, a recipe added and one edited there are kept with it
        AddFollowActivity edit = start(AddFollowActivity.class,
                new Intent(follow.getIntent()).putExtra("record_id", saved.get("id").getAsInt()));
        settle();
        recipes = rv(edit, R.id.add_record_cf_rv);
        click(edit, R.id.add_record_menu_rl_cf);
        chooseTemplate(edit, "桂枝汤");
        click(rows(recipes).get(0));
        form = (AddPrescribeActivity) open(edit);
        ((EditText) form.findViewById(R.id.add_prescribe_et_doseDay)).setText("3");
        click(form, R.id.add_prescribe_save);
        click(edit, R.id.add_record_save);
        assertTrue(edit.isFinishing());
        // The template added now is appended last with 1 daily dose, while row 0 is the first
        // saved recipe, whose daily doses changed from 1 to 3.
        assertEquals("桂枝汤:3 桂枝加味:2 桂枝汤:1 ", recipes(record(1)));
    }
}
