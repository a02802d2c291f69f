/*
 * Tests the patient screens end to end under Robolectric against the test server: adding a patient
 * from the patient tab, editing one from its file, picking illness tags, the grouped patient list
 * and its refresh, a patient's file with records, the form's checks and the tag picker's limits.
 * Server state is created and read back through api() and call(), both of which send the logged-in
 * doctor's token. The UI is driven by clicks, forced layout in row() and polling with waitFor().
 * Names and phones are random, so runs against the same server do not collide on existing
 * patients.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Random;

import cn.com.jalrilia.chinesemedicine.activity.AddPatientActivity;
import cn.com.jalrilia.chinesemedicine.activity.AddRecordActivity;
import cn.com.jalrilia.chinesemedicine.activity.IllnessTagActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoFollowActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.fragment.main.PatientFragment;
import cn.com.jalrilia.chinesemedicine.fragment.main.PatientGroupFragment;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Add and edit a patient, illness tags, the patient list, a patient's file. */
public class PatientTest extends AppTestBase {

    /**
     * One unseeded Random serves uniqueName and uniquePhone, so each run draws new values.
     */
    private static final Random RANDOM = new Random();

    // ---- helpers shared with FollowUpTest

    /** A call to the server as the logged-in doctor; form is key, value, key, value ... */
    static JsonObject api(String method, String path, String... form) throws Exception {
        // The varargs are read two at a time as key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        // For GET the built form is dropped and null is passed, because OkHttp refuses a request
        // body on GET; every other method sends the form, empty or not.
        return call(method, path, method.equals("GET") ? null : body.build());
    }

    /**
     * Sends the request synchronously against Api.HOST_Api with the bearer token and a JSON Accept
     * header, then parses the whole body as a JsonObject. The HTTP status is not checked, so an
     * error body is returned just like a success, and a body that is not JSON makes Gson throw.
     */
    static JsonObject call(String method, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(Api.HOST_Api + path).method(method, body)
                .header("Authorization", "Bearer " + StdpApplication.TOKEN).header("Accept", "application/json").build();
        return new Gson().fromJson(new OkHttpClient().newCall(request).execute().body().string(), JsonObject.class);
    }

    static String uniqueName() {
        // Six random lowercase letters after "Pt", e.g. "Ptkqwmza"; letters only, so the form's
        // name rule tested in patientFormChecks accepts it.
        StringBuilder b = new StringBuilder("Pt");
        for (int i = 0; i < 6; i++) {
            b.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return b.toString();
    }

    static String uniquePhone() {
        // %08d pads to eight digits, so the result always has 11 digits starting with 139, e.g. 42
        // gives "13900000042".
        return String.format("139%08d", RANDOM.nextInt(100000000));
    }

    /** A patient of the logged-in doctor with a first record, made on the server; returns its id. */
    static int patientWithRecord(String name) throws Exception {
        // The patient is created with sex 1, and its id is read from data.id. The first record's
        // symptom embeds the name, so a test can find that record's text again.
        int id = api("POST", "/patient", "name", name, "phone", uniquePhone(), "sex", "1").getAsJsonObject("data").get("id").getAsInt();
        api("POST", "/patient/record", "patient_id", "" + id, "is_first", "1", "symptom", "头痛" + name, "diagnose", "头风");
        return id;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms, which runs the tasks posted to fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view of an adapter position, scrolled to and laid out. */
    static View row(RecyclerView rv, int position) {
        // The list is scrolled, then measured and laid out at a fixed 1080x1920; without that
        // pass, findViewHolderForAdapterPosition returns null for a row that was never bound, and
        // reading itemView throws.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> clazz) {
        // Returns the first attached fragment of the class; if none matches, the AssertionError
        // carries the class name so the failure says which fragment was missing.
        for (Fragment f : fragments) {
            if (clazz.isInstance(f)) {
                return clazz.cast(f);
            }
        }
        throw new AssertionError(clazz.getSimpleName());
    }

    /** The main screen on its patient tab, as the home header's "all patients" opens it. */
    static PatientFragment patientTab(MainActivity main) throws Exception {
        // The home header's button switches tabs, and 300 ms of looper time lets the switch run;
        // the method then waits for at least one group, so callers can read groups at once.
        main.findViewById(R.id.index_iv_all_patient).performClick();
        idleFor(300);
        PatientFragment tab = fragment(main.getSupportFragmentManager().getFragments(), PatientFragment.class);
        waitFor(() -> groups(tab).getExpandableListAdapter().getGroupCount() > 0);
        return tab;
    }

    static ExpandableListView groups(PatientFragment tab) {
        // The group list is inside a PatientGroupFragment that is nested in the tab's child
        // fragment manager, not the activity's.
        return fragment(tab.getChildFragmentManager().getFragments(), PatientGroupFragment.class).getView()
                .findViewById(R.id.patient_group_rv_list);
    }

    /** What the list shows for a group: "name count". */
    static String group(ExpandableListView list, int g) {
        // The group view is built fresh from the adapter with no convertView, so it reflects the
        // adapter's current data whether or not the list has laid out; e.g. name "我的患者" and value
        // "5人" give "我的患者 5人".
        View v = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        return text(v, R.id.item_patient_group_name) + " " + text(v, R.id.item_patient_group_value);
    }

    static int groupNamed(ExpandableListView list, String name) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // The name must be followed by a space, so a group whose name merely begins with the
            // wanted one is not taken.
            if (group(list, g).startsWith(name + " ")) {
                return g;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** Opens a group and waits for the patients it loads. */
    static void openGroup(ExpandableListView list, int g) throws Exception {
        // Clicks the group header at its flat position to expand it, then waits for children,
        // which arrive from a load the click starts.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(g) > 0);
    }

    /** The position of the patient of that name in the group's rows. */
    static int child(ExpandableListView list, int g, String name) {
        // Each child view is built from the adapter and its name text compared; -1 means no child
        // of that name.
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
            View v = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
            if (text(v, R.id.item_patient_message_list_name).equals(name)) {
                return c;
            }
        }
        return -1;
    }

    static void clickChild(ExpandableListView list, int g, int c) {
        // The child is clicked at the flat position of its packed position, which is correct only
        // while its group is expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
        idle();
    }

    /** The rows the list is told were inserted, as start+count. */
    static List<String> inserts(RecyclerView rv) {
        // Records each onItemRangeInserted as "start+count", e.g. one row inserted at 2 gives
        // "2+1". The returned list fills as changes arrive, so it is read after acting, and other
        // kinds of change are not recorded.
        List<String> told = new java.util.ArrayList<>();
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add(start + "+" + count);
            }
        });
        return told;
    }

    static MaterialDialog latestMaterialDialog() {
        // The cast fails with ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(Activity form, String name, String phone) {
        ((EditText) form.findViewById(R.id.add_patient_et_name)).setText(name);
        ((EditText) form.findViewById(R.id.add_patient_et_phone)).setText(phone);
    }

    private static int findByName(String name) throws Exception {
        // Scans the doctor's patients with query=all and returns the id of the first exact name
        // match, or 0 if there is none; names from uniqueName make the first match the patient
        // just made.
        for (com.google.gson.JsonElement p : api("GET", "/patients?type=mine&query=all").getAsJsonArray("data")) {
            if (p.getAsJsonObject().get("name").getAsString().equals(name)) {
                return p.getAsJsonObject().get("id").getAsInt();
            }
        }
        return 0;
    }

    // ---- flows

    /** A patient added from the patient tab's toolbar; the list, reloaded on "patient_add", then counts it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void addPatientFromPatientTab() throws Exception {
        loginAs("13800000001");
        MainActivity main = start(MainActivity.class);
        PatientFragment tab = patientTab(main);
        ExpandableListView list = groups(tab);
        // The own-patients count is read before adding, so the header expected after the save is
        // mine + 1.
        int mine = api("GET", "/patient/count").getAsJsonObject("data").get("mine").getAsInt();
        assertEquals("我的患者 " + mine + "人", group(list, 0));

        tab.getView().findViewById(R.id.toolbar_right_iv).performClick();
        idle();
        Activity form = follow(main);
        String name = uniqueName();
        String phone = uniquePhone();
        fill(form, name, phone);
        RadioButton woman = form.findViewById(R.id.add_patient_rb_woman);
        // Only the first translate made while the button draws is kept; it must equal half the
        // width left after the measured label text, within half a pixel, e.g. a 200 px button and
        // 40 px of text give 80.
        Float[] moved = {null}; // unchecked, the label is drawn centred: moved by half the room beside it
        woman.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(woman.getWidth(), woman.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                moved[0] = moved[0] == null ? dx : moved[0];
                super.translate(dx, dy);
            }
        });
        assertEquals((woman.getWidth() - woman.getPaint().measureText("女")) / 2, moved[0], 0.5f);
        // Checking the woman button is what the server later stores as sex 0.
        woman.setChecked(true);
        click(form, R.id.add_patient_ml_dep);
        MaterialDialog dep = latestMaterialDialog();
        // Choosing index 2 in the department dialog is stored as department 3, as checked below.
        dep.setSelectedIndex(2);
        dep.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Save-and-next finishes this form and opens AddRecordActivity with the new patient's id
        // as patient_id.
        click(form, R.id.add_patient_btn_saveNext);
        waitFor(form::isFinishing);

        int id = findByName(name);
        JsonObject saved = api("GET", "/patient/" + id).getAsJsonObject("data");
        assertEquals(phone, saved.get("phone").getAsString());
        assertEquals(0, saved.get("sex").getAsInt());
        assertEquals(3, saved.get("department").getAsInt());
        assertTrue(form.isFinishing());
        Activity record = follow(form);
        assertTrue(record instanceof AddRecordActivity);
        assertEquals(id, record.getIntent().getIntExtra("patient_id", 0));

        // Nothing here reloads the tab after the save, so the header reaching mine + 1 shows that
        // the tab reloaded on its own; the new patient must then be among the loaded rows.
        waitFor(() -> group(list, 0).equals("我的患者 " + (mine + 1) + "人"));
        openGroup(list, 0);
        assertTrue(child(list, 0, name) >= 0);
    }

    /** 编辑 on the patient's file loads the patient into the form; saving puts the changes, and the file shows them. */
    @Test
    public void editPatientFromTheFile() throws Exception {
        loginAs("13800000001");
        String name = uniqueName();
        // Department 2 and one tag (id 3) give the form something to load, shown below as the
        // named department and the single chip.
        int id = api("POST", "/patient", "name", name, "phone", uniquePhone(), "sex", "1", "department", "2", "tags[0]", "3")
                .getAsJsonObject("data").get("id").getAsInt();
        PatientInfoActivity file = start(PatientInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientInfoActivity.class).putExtra("patient_id", id));
        View bar = file.getWindow().getDecorView();
        // Waiting for the 編輯 label before clicking makes sure the file has loaded the patient.
        waitFor(() -> text(bar, R.id.toolbar_right_iv).equals("编辑"));
        click(file, R.id.toolbar_right_iv);
        AddPatientActivity form = (AddPatientActivity) follow(file);
        waitFor(() -> text(form.getWindow().getDecorView(), R.id.toolbar_title_tv).equals("修改患者"));
        assertEquals(name, text(form.getWindow().getDecorView(), R.id.add_patient_et_name));
        assertEquals("中医外科", ((cn.com.jalrilia.chinesemedicine.widget.MenuLayout) form.findViewById(R.id.add_patient_ml_dep)).getValue());
        assertEquals("失眠", text(row(form.findViewById(R.id.add_patient_rv_tag), 0), R.id.tag));

        // 高血压 is put on in the picker and 失眠 taken off
        click(form, R.id.add_patient_ml_tag);
        IllnessTagActivity picker = (IllnessTagActivity) follow(form);
        RecyclerView tags = picker.findViewById(R.id.illness_tag_rv_list);
        // More than 8 tags must have loaded before rows 1 and later are used.
        waitFor(() -> tags.getAdapter().getItemCount() > 8);
        // The tag at row 1 is added and the first saved chip, the patient's old tag, is removed;
        // the server must then hold only tag id 1.
        row(tags, 1).performClick();
        row(picker.findViewById(R.id.illness_tag_rv_saved_list), 0).findViewById(R.id.del_tag).performClick();
        click(picker, R.id.toolbar_right_iv);
        String renamed = uniqueName();
        ((EditText) form.findViewById(R.id.add_patient_et_name)).setText(renamed);
        click(form, R.id.add_patient_btn_save);
        waitFor(form::isFinishing);
        JsonObject saved = api("GET", "/patient/" + id).getAsJsonObject("data");
        assertEquals(renamed, saved.get("name").getAsString());
        // Department stays 2 because the form sent back the value it loaded.
        assertEquals(2, saved.get("department").getAsInt());
        assertEquals(1, saved.getAsJsonArray("tags").size());
        assertEquals(1, saved.getAsJsonArray("tags").get(0).getAsJsonObject().get("id").getAsInt());
        // The file screen behind the form is expected to update its title and header to the new
        // name.
        waitFor(() -> text(bar, R.id.toolbar_title_tv).equals(renamed));
        assertEquals(renamed, text(bar, R.id.item_record_head_layout_name));
    }

    /** Tags from the server are chosen, one removed, and confirmed back onto the patient form, which sends them. */
    @Test
    public void illnessTagsGoOntoThePatient() throws Exception {
        loginAs("13800000001");
        AddPatientActivity form = start(AddPatientActivity.class);
        click(form, R.id.add_patient_ml_tag);
        IllnessTagActivity picker = (IllnessTagActivity) follow(form);
        RecyclerView tags = picker.findViewById(R.id.illness_tag_rv_list);
        waitFor(() -> tags.getAdapter().getItemCount() > 8);
        assertEquals("高血压", text(row(tags, 1), R.id.tag));
        RecyclerView chosen = picker.findViewById(R.id.illness_tag_rv_saved_list);
        List<String> added = inserts(chosen);
        row(tags, 1).performClick();
        row(tags, 2).performClick();
        row(tags, 4).performClick();
        // Each tap appends one chip at the end of the chosen list, so three taps are told as
        // single-row inserts at 0, 1 and 2.
        assertEquals("[0+1, 1+1, 2+1]", added.toString());
        // Chip 1 is the tag from row 2, so removing it leaves the tags from rows 1 and 4.
        row(chosen, 1).findViewById(R.id.del_tag).performClick();
        List<String> found = inserts(tags);
        EditText search = picker.findViewById(R.id.illness_tag_tv_search);
        search.setText("胃");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The search is told to its list as one row inserted at position 1, and that row holds the
        // match.
        assertEquals("[1+1]", found.toString());
        assertEquals("胃炎", text(row(tags, 1), R.id.tag));
        click(picker, R.id.toolbar_right_iv);
        assertTrue(picker.isFinishing());

        RecyclerView onForm = form.findViewById(R.id.add_patient_rv_tag);
        // Only the two chips still chosen reach the form; the search adds none.
        assertEquals(2, onForm.getAdapter().getItemCount());
        assertEquals("胃炎", text(row(onForm, 1), R.id.tag));
        String name = uniqueName();
        fill(form, name, uniquePhone());
        click(form, R.id.add_patient_btn_save);
        waitFor(form::isFinishing);
        JsonArray saved = api("GET", "/patient/" + findByName(name)).getAsJsonObject("data").getAsJsonArray("tags");
        assertEquals(2, saved.size());
        // The tags come back in the order they were chosen: id 1, then id 4.
        assertEquals(1, saved.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(4, saved.get(1).getAsJsonObject().get("id").getAsInt());
    }

    /** Groups and counts from the server; a team expands to the patients it loads; a row opens the patient's file. */
    @Test
    public void patientListOpensAPatientsFile() throws Exception {
        loginAs("13800000001");
        String team = "组" + uniqueName();
        api("POST", "/team", "name", team);
        MainActivity main = start(MainActivity.class);
        ExpandableListView list = groups(patientTab(main));
        int t = groupNamed(list, team);
        int before = api("GET", "/patient/count").getAsJsonObject("data").get("mine").getAsInt();
        // The fresh team's header is expected to show the doctor's own patient count, which was
        // read just before.
        assertEquals(team + " " + before + "人", group(list, t));

        // A patient added elsewhere after the counts came: the loaded list replaces the count.
        String name = uniqueName();
        // The patient is made after the counts loaded, so the header changes to before + 1 only
        // once opening the group loads its rows.
        int id = patientWithRecord(name);
        openGroup(list, t);
        assertEquals(team + " " + (before + 1) + "人", group(list, t));
        int c = child(list, t, name);
        View row = list.getExpandableListAdapter().getChildView(t, c, false, null, list);
        // The diagnose line comes from the first record that patientWithRecord created.
        assertEquals("诊断：头风", text(row, R.id.item_patient_message_list_diagnose));

        clickChild(list, t, c);
        // The click starts PatientInfoActivity with the patient id and a teams list; the list must
        // hold this team but not the own-patients group.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PatientInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("patient_id", 0));
        List<GroupModel> teams = (List<GroupModel>) intent.getSerializableExtra("teams");
        assertTrue(teams.contains(new GroupModel(team)));
        assertTrue(!teams.contains(new GroupModel("我的患者")));
    }

    /** The patient list for a doctor with teams only: the teams are the groups; a refresh keeps an open team open where it moves; no group left, the list is empty. */
    @Test
    public void teamsOnlyListFollowsTheGroupsOnRefresh() throws Exception {
        loginAs("13800000003");
        // Doctor 3 is removed from every team it belongs to, so the groups seen later are exactly
        // the two made here.
        for (com.google.gson.JsonElement t : api("GET", "/teams").getAsJsonArray("data")) {
            api("DELETE", "/team/remove/3/" + t.getAsJsonObject().get("id").getAsInt());
        }
        loginAs("13800000001");
        String second = "组" + uniqueName();
        // Doctor 1 creates two teams and adds doctor 3 to both; then, logged in as doctor 3, the
        // test opens group 1.
        int t1 = api("POST", "/team", "name", "组" + uniqueName()).getAsJsonObject("data").get("id").getAsInt();
        int t2 = api("POST", "/team", "name", second).getAsJsonObject("data").get("id").getAsInt();
        api("POST", "/team/inject/3/" + t1);
        api("POST", "/team/inject/3/" + t2);
        loginAs("13800000003");
        MainActivity main = start(MainActivity.class);
        PatientFragment tab = patientTab(main);
        ExpandableListView list = groups(tab);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        openGroup(list, 1);

        api("DELETE", "/team/remove/3/" + t1);
        // The refresh layout is the list's grandparent, and autoRefresh starts a refresh from
        // code.
        com.scwang.smartrefresh.layout.SmartRefreshLayout refresh = (com.scwang.smartrefresh.layout.SmartRefreshLayout) list.getParent().getParent();
        refresh.autoRefresh();
        // With the first team gone, the one remaining group must already have children again;
        // together with the checks below, this shows the open team moved to index 0 and stayed
        // expanded.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertTrue(group(list, 0).startsWith(second + " "));
        assertTrue(list.isGroupExpanded(0));

        api("DELETE", "/team/remove/3/" + t2);
        refresh.autoRefresh();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        // The empty view is a sibling of the list, in the list's parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.patient_group_empty).getVisibility());
    }

    /** The file shows the patient, the first record in detail with its recipe and attachment, and the course of later records. */
    @Test
    public void patientsFileShowsRecordsAndCourse() throws Exception {
        loginAs("13800000001");
        String name = uniqueName();
        int id = patientWithRecord(name);
        // With include=records the patient carries its records, and index 0 is taken to be the
        // first record made by patientWithRecord.
        JsonArray records = api("GET", "/patient/" + id + "?include=records").getAsJsonObject("data").getAsJsonArray("records");
        int first = records.get(0).getAsJsonObject().get("id").getAsInt();
        // The recipe form uses nested bracket keys: one recipe with a total dose of 5 and one drug
        // of weight 12.
        api("POST", "/recipe/" + first, "recipes[0][name]", "川芎茶调散", "recipes[0][all_dose]", "5",
                "recipes[0][drugs][0][name]", "川芎", "recipes[0][drugs][0][weight]", "12");
        // One tongue attachment of three bytes on the first record; the header is expected to
        // count it as one image.
        call("POST", "/patient/record/attachment", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("record_id", "" + first).addFormDataPart("type", "tongue")
                .addFormDataPart("file", "t.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3})).build());
        // A record with is_first 0 becomes the single course entry at the end of the list.
        api("POST", "/patient/record", "patient_id", "" + id, "is_first", "0", "symptom", "复诊头痛减轻");

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PatientInfoActivity.class)
                .putExtra("patient_id", id).putExtra("teams", new java.util.ArrayList<GroupModel>());
        PatientInfoActivity file = start(PatientInfoActivity.class, intent);
        RecyclerView rows = file.findViewById(R.id.layout_patient_info_rv_content);
        // The rows listed below add up to 1+1+8+1+1+1+1+1 = 15; waiting for that exact count
        // ensures the file has fully loaded.
        waitFor(() -> rows.getAdapter().getItemCount() == 15);
        View root = file.getWindow().getDecorView();
        assertEquals(name, text(root, R.id.item_record_head_layout_name));
        assertEquals("男", text(root, R.id.item_record_head_layout_sex));
        assertEquals("共1张", text(root, R.id.item_record_head_layout_count));
        assertEquals(View.VISIBLE, file.findViewById(R.id.patient_info_start_follow_up).getVisibility());
        assertEquals(View.VISIBLE, file.findViewById(R.id.patient_info_add_record).getVisibility());
        // header view, title, 8 sections, recipe, remark, add entry, course title, one course entry
        int n = rows.getAdapter().getItemCount();
        // Row 2 is the first section, which shows the symptom saved with the first record.
        assertEquals("头痛" + name, text(row(rows, 2), R.id.item_record_preview_one_value));

        View course = row(rows, n - 1);
        assertEquals("复诊", text(course, R.id.item_record_follow_tv_type));
        course.performClick();
        idle();
        Intent next = shadowOf(file).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0); // as the system hands it on: the record inside the patient must serialise
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Setting the extras class loader lets the unparcelled extras find the app's model classes
        // when they are read.
        received.setExtrasClassLoader(getClass().getClassLoader());
        PatientInfoFollowActivity follow = start(PatientInfoFollowActivity.class, received);
        assertEquals(name, ((cn.com.jalrilia.chinesemedicine.model.patient.PatientModel) follow.getIntent()
                .getSerializableExtra("patient_model")).getName());
    }

    // ---- rules

    /** The form's checks in the code's order: empty name, empty phone, name not letters, phone not mobile. */
    @Test
    public void patientFormChecks() throws Exception {
        loginAs("13800000001");
        AddPatientActivity form = start(AddPatientActivity.class);
        // cases[i] pairs with messages[i]: a blank name, a blank phone, a name with a space and a
        // digit, a phone starting 23, and a phone of ten digits; both phone cases give the same
        // message.
        String[][] cases = {{" ", "12"}, {"张三", " "}, {"张 三1", "12"}, {"张三", "23900000000"}, {"张三", "1390000000"}};
        String[] messages = {"请输入姓名", "请输入手机号", "姓名只能为汉字或字母", "手机号码格式不正确，请输入正确的手机号",
                "手机号码格式不正确，请输入正确的手机号"};
        for (int i = 0; i < cases.length; i++) {
            fill(form, cases[i][0], cases[i][1]);
            click(form, R.id.add_patient_btn_save);
            assertEquals(messages[i], toast());
            // After each refused save the form must stay open, so the next case runs on the same
            // form.
            assertTrue("case " + i, !form.isFinishing());
        }
    }

    /** The tag picker's limits: the same tag twice, a seventh tag; leaving with tags asks first. */
    @Test
    public void tagPickerLimits() throws Exception {
        loginAs("13800000001");
        AddPatientActivity form = start(AddPatientActivity.class);
        click(form, R.id.add_patient_ml_tag);
        IllnessTagActivity picker = (IllnessTagActivity) follow(form);
        RecyclerView tags = picker.findViewById(R.id.illness_tag_rv_list);
        waitFor(() -> tags.getAdapter().getItemCount() > 8);
        row(tags, 1).performClick();
        // A second tap on a tag already chosen is refused with a toast.
        row(tags, 1).performClick();
        assertEquals("已添加过相同", toast());
        // Rows 2 to 7 are six more taps after row 1, so the last one, the seventh tag, is refused
        // and the chosen list stays at 6.
        for (int i = 2; i <= 7; i++) {
            row(tags, i).performClick();
        }
        assertEquals("最多只能添加6个标签", toast());
        assertEquals(6, ((RecyclerView) picker.findViewById(R.id.illness_tag_rv_saved_list)).getAdapter().getItemCount());

        // Leaving with chosen tags asks first, and confirming the dialog finishes the picker
        // without saving.
        click(picker, R.id.toolbar_left_iv);
        assertTrue(!picker.isFinishing());
        MaterialDialog ask = latestMaterialDialog();
        assertEquals("是否放弃保存标签", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(picker.isFinishing());
    }
}
