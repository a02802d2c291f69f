/*
 * Drives the prescription-template screens through the UI and checks the server alongside them.
 * The toolbox opens the template list. Its add button or a tapped row opens the template form, and
 * the form's add row opens the drug picker, whose right toolbar icon writes the chosen drugs back
 * to the form. Each test starts from a doctor whose template list is empty, as the form-check test
 * confirms. Each result is then read back with GET calls on the prescriptions endpoint. The
 * private helpers chain these screens so every test follows the same open-then-act order.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;

import cn.com.jalrilia.chinesemedicine.activity.AddPrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.MedicinalActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.UtilActivity;
import cn.com.jalrilia.chinesemedicine.constant.Api;

/** Prescription templates and the drug picker. */
public class PrescriptionTest extends RecordTestSupport {

    /** The template list as the toolbox opens it. */
    private PrescribeActivity openTemplates() {
        // Settling after the start lets the toolbox finish loading before its template tile is
        // clicked. The cast on the opened activity fails at once if the tile leads to any other
        // screen.
        UtilActivity util = start(UtilActivity.class);
        settle();
        click(util, R.id.util_v_chufang);
        return (PrescribeActivity) open(util);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.prescribe_rv_list);
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Answers the shown InputDialog with a name (or null) and a value. */
    private static void answer(String name, String value) {
        // A null name leaves the name field alone. That is how the weight-only dialog of a listed
        // drug is answered, while the custom-drug dialog takes both fields.
        Dialog d = dialog();
        if (name != null) {
            ((EditText) d.findViewById(R.id.dialog_input_team_name_et_name)).setText(name);
        }
        ((EditText) d.findViewById(R.id.dialog_input_team_name_et_value)).setText(value);
        click(d.findViewById(R.id.dialog_input_team_name_tv_confirm));
    }

    /** Holds a finger on a row for a long press and lifts it. */
    private static void longPress(View row) {
        // Both events carry the same down time t, so the row treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The looper is advanced past the long-press timeout plus 200 ms before the finger lifts,
        // so the long click fires during the press. For example, a 500 ms timeout gives 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    @Test
    public void addTemplateWithDrugsFromThePicker() throws Exception {
        loginNewDoctor();
        PrescribeActivity templates = openTemplates();
        // The list is read once before add is tapped, so the form opens from a template screen
        // that has finished loading.
        rows(list(templates));
        click(templates, R.id.prescribe_tv_add);
        AddPrescribeActivity form = (AddPrescribeActivity) open(templates);
        set(form, R.id.add_prescribe_edit_name, "麻黄汤加减");
        set(form, R.id.add_prescribe_et_dose, "5");
        set(form, R.id.add_prescribe_et_doseDay, "1");
        set(form, R.id.add_prescribe_et_frequency, "2");

        // the "how to take" row shows what is saved and opens nothing
        Dialog before = dialog();
        click(form, R.id.add_prescribe_ll_fun);
        // assertSame compares the latest dialog by identity, which is what proves the click showed
        // no new dialog.
        assertSame(before, dialog());
        assertEquals("水煎服", text(form, R.id.add_prescribe_ll_fun_value));

        click(form, R.id.add_prescribe_add);
        MedicinalActivity picker = (MedicinalActivity) open(form);
        RecyclerView drugs = picker.findViewById(R.id.medicinal_rv_list);
        String shown = texts(drugs);
        // The drug's position in the joined row text must fall after its category heading and
        // before the next heading, which shows that the picker groups drugs under headings.
        assertTrue(shown, shown.indexOf("解表药") < shown.indexOf("麻黄") && shown.indexOf("麻黄") < shown.indexOf("清热药"));
        click(row(drugs, "麻黄"));
        // Tapping a listed drug asks only for a weight, so the name is null. The 9 becomes the 9g
        // entry checked later in the form and on the server.
        answer(null, "9");
        click(picker, R.id.medicinal_tv_custom);
        answer("自拟药", "5");
        // The saved-drugs strip joins name, weight and "g" into a single entry.
        assertTrue(texts(picker.findViewById(R.id.medicinal_rv_saved_list)).contains("自拟药5g"));
        click(picker, R.id.toolbar_right_iv);
        assertTrue(picker.isFinishing());
        // Confirming finishes the picker and lists the drugs on the form in the order they were
        // picked. Whitespace is collapsed so only names, weights and order are compared.
        assertEquals("麻黄9g 自拟药5g", text(form, R.id.add_prescribe_tv_drugs).replaceAll("\\s+", " "));

        click(form, R.id.add_prescribe_save);
        assertEquals("保存成功", toast());
        assertTrue(form.isFinishing());
        assertTrue(texts(list(templates)).contains("麻黄汤加减"));
        // get(0) works because this doctor owns only the template just saved. all_dose is the 5
        // typed as total doses, and the method is the default shown on the form.
        JsonObject saved = call("GET", Api.GET_PRESCRIPTIONS).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(5, saved.get("all_dose").getAsInt());
        assertEquals("水煎服", saved.get("method").getAsString());
        JsonArray sent = saved.getAsJsonArray("drugs");
        // The server keeps the pick order: index 0 is the listed drug with weight 9 and index 1 is
        // the custom drug.
        assertEquals("自拟药", sent.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(9, sent.get(0).getAsJsonObject().get("weight").getAsInt());
    }

    @Test
    public void templatesPageByPageEditAndDelete() throws Exception {
        loginNewDoctor();
        // Sixteen templates are one more than the page size of 15 used in the paged GET further
        // down, which forces a second page.
        for (int i = 1; i <= 16; i++) {
            template("方" + i, "甘草", "6");
        }
        PrescribeActivity templates = openTemplates();
        RecyclerView rv = list(templates);
        // The first page shows 15 templates plus one extra row. The oldest template is absent, and
        // matching with a leading newline and a trailing bar hits only the row 方1, not 方10 to 方16.
        assertEquals(16, rows(rv).size());
        assertFalse(texts(rv).contains("\n方1|"));
        // scrolling to the end loads the next page; the server gives no further link
        StringBuilder inserted = new StringBuilder();
        // The observer records each insertion as "start+count", so it can tell an append from a
        // rebuilt list.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.append(start).append('+').append(count);
            }
        });
        scrollToEnd(rv);
        assertEquals(17, rows(rv).size());
        // "16+1" means the one template on the next page was appended after the 16 rows already
        // present, rather than the list being reloaded.
        assertEquals("16+1", inserted.toString());
        assertTrue(texts(rv).endsWith("方1|\n"));

        click(row(rv, "方5"));
        AddPrescribeActivity form = (AddPrescribeActivity) open(templates);
        assertEquals("修改处方", text(form, R.id.toolbar_title_tv));
        assertEquals("方5", text(form, R.id.add_prescribe_edit_name));
        // Opening an existing row switches the title to edit mode and fills the fields from the
        // stored template.
        assertEquals("3", text(form, R.id.add_prescribe_et_dose));
        set(form, R.id.add_prescribe_edit_name, "方五");
        click(form, R.id.add_prescribe_save);
        assertTrue(form.isFinishing());
        // the list reloads from its first page
        assertEquals(16, rows(rv).size());
        assertTrue(texts(rv).contains("方五"));
        // Newest first, page 1 runs from 方16 at index 0 down to 方5 at index 11 (16 − 11 = 5). The
        // renamed template therefore keeps its place.
        assertEquals("方五", call("GET", Api.GET_PRESCRIPTIONS + "?per_page=15&page=1")
                .getAsJsonArray("data").get(11).getAsJsonObject().get("name").getAsString());

        longPress(row(rv, "方五"));
        assertNull(shadowOf(templates).getNextStartedActivity()); // the press does not open the row as well
        // The long press shows a confirmation dialog instead of opening the form.
        MaterialDialog ask = (MaterialDialog) dialog();
        assertEquals("是否删除该记录", ask.getContentView().getText().toString());
        click(ask.getActionButton(DialogAction.POSITIVE));
        assertEquals("删除成功", toast());
        assertFalse(texts(rv).contains("方五"));
        // The row is dropped from the adapter in place, taking 16 rows down to 15, and the server
        // now holds 15 templates.
        assertEquals(15, rows(rv).size());
        assertEquals(15, call("GET", Api.GET_PRESCRIPTIONS).getAsJsonArray("data").size());
    }

    @Test
    public void templateFormChecks() throws Exception {
        loginNewDoctor();
        PrescribeActivity templates = openTemplates();
        rows(list(templates));
        click(templates, R.id.prescribe_tv_add);
        AddPrescribeActivity form = (AddPrescribeActivity) open(templates);
        // Each step fills name, total doses, daily doses and times per dose, then names the toast
        // it expects. The checks run in field order, so every step fills the earlier fields to
        // reach the next check. 100000 is one above the 0–99999 range, −1 is one below it, and
        // non-numeric text gets the same message. The last step passes every field check but has
        // no drugs.
        String[][] steps = {
                {"", "", "", "", "请输入处方名称"},
                {"新方", "", "", "", "请输入总剂数"},
                {"新方", "3", "", "", "请输入每日剂数"},
                {"新方", "3", "1", "", "请输入每剂服用次数"},
                {"新方", "100000", "1", "2", "请输入0-99999之间的数字"},
                {"新方", "3", "-1", "2", "请输入0-99999之间的数字"},
                {"新方", "3", "1", "两次", "请输入0-99999之间的数字"},
                {"新方", "3", "1", "2", "请添加药材"},
        };
        for (String[] s : steps) {
            set(form, R.id.add_prescribe_edit_name, s[0]);
            set(form, R.id.add_prescribe_et_dose, s[1]);
            set(form, R.id.add_prescribe_et_doseDay, s[2]);
            set(form, R.id.add_prescribe_et_frequency, s[3]);
            click(form, R.id.add_prescribe_save);
            assertEquals(s[4], toast());
        }
        // No step succeeds, so the form stays open and the server still has no template.
        assertFalse(form.isFinishing());
        assertEquals(0, call("GET", Api.GET_PRESCRIPTIONS).getAsJsonArray("data").size());
    }

    @Test
    public void drugPickerRules() throws Exception {
        loginNewDoctor();
        template("桂枝汤", "桂枝", "9");
        PrescribeActivity templates = openTemplates();
        click(row(list(templates), "桂枝汤"));
        AddPrescribeActivity form = (AddPrescribeActivity) open(templates);
        click(form, R.id.add_prescribe_add);
        MedicinalActivity picker = (MedicinalActivity) open(form);
        RecyclerView drugs = picker.findViewById(R.id.medicinal_rv_list);
        // the template's drugs come along and count as chosen
        assertTrue(texts(picker.findViewById(R.id.medicinal_rv_saved_list)).contains("桂枝9g"));
        click(row(drugs, "桂枝"));
        // A drug already chosen is refused with a toast instead of a weight dialog.
        assertEquals("已添加过相同", toast());

        click(row(drugs, "麻黄"));
        // An empty weight, 0 and 1000 all fail the 1–999 rule. The dialog stays open after each
        // failure, so the next answer goes to the same dialog.
        for (String[] s : new String[][]{{"", "重量内容不能为空"}, {"0", "只支持1-999范围"}, {"1000", "只支持1-999范围"}}) {
            answer(null, s[0]);
            assertEquals(s[1], toast());
            assertTrue(dialog().isShowing());
        }
        answer(null, "12");
        // A valid weight such as 12 closes the dialog.
        assertFalse(dialog().isShowing());

        click(picker, R.id.medicinal_tv_custom);
        // A name is refused when it is empty, when it has nine characters against the limit of
        // eight, or when it contains a hyphen, which is outside Chinese characters, letters and
        // digits.
        for (String[] s : new String[][]{{"", "药材名称不能为空"}, {"九个字的药材名称呀", "仅限汉字、字母、数字8个字符"},
                {"a-b", "仅限汉字、字母、数字8个字符"}}) {
            answer(s[0], "5");
            assertEquals(s[1], toast());
        }
        answer("桂枝", "3");
        // Duplicates are matched by name across listed and custom drugs, so a custom drug named
        // like a chosen listed one is refused.
        assertEquals("已添加过相同", toast());

        EditText search = picker.findViewById(R.id.medicinal_et_search);
        search.setText("黄");
        // The search runs on the keyboard's search action rather than on typing, and settling
        // waits for the filtered list.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
        String found = texts(drugs);
        assertTrue(found, found.contains("黄连") && found.contains("黄芪") && !found.contains("甘草"));

        click(picker, R.id.toolbar_right_iv);
        // Only accepted drugs reach the form: first the template's drug, then the 12 g one. The
        // refused custom names are left out.
        assertEquals("桂枝9g 麻黄12g", text(form, R.id.add_prescribe_tv_drugs).replaceAll("\\s+", " "));
    }
}
