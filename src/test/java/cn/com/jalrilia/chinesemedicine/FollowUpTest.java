/*
 * Robolectric tests that drive the choice of a follow-up doctor from a patient's file, and the
 * follow-up overview reached from the home list. openFile sets up data on the server as doctor 1:
 * a fresh team, a second doctor in it, and a patient with a record. It then opens that patient's
 * file and fills the team, patient and patientName fields, which chooser and the assertions read,
 * so it must run before chooser. chooser opens the dialog and expands the test's team; member and
 * self find checkboxes, and confirm presses the confirm button. followedBy switches the login to
 * another phone, so tests call it last.
 */
package cn.com.jalrilia.chinesemedicine;

import static cn.com.jalrilia.chinesemedicine.PatientTest.api;
import static cn.com.jalrilia.chinesemedicine.PatientTest.group;
import static cn.com.jalrilia.chinesemedicine.PatientTest.openGroup;
import static cn.com.jalrilia.chinesemedicine.PatientTest.patientWithRecord;
import static cn.com.jalrilia.chinesemedicine.PatientTest.uniqueName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrilia.chinesemedicine.activity.FollowUpActivity;
import cn.com.jalrilia.chinesemedicine.activity.FollwUpSelectActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;

/** Starting a follow-up from a patient's file, and the follow-up overview. */
public class FollowUpTest extends AppTestBase {

    /**
     * Team name set by openFile; chooser finds the team's group in the dialog by this name.
     */
    private String team;
    /**
     * Server id of the patient made by openFile; the chat target is expected to be "patient_" plus
     * this id.
     */
    private int patient;
    private String patientName;

    /** Doctor 1 with a new team that doctor 2 belongs to, and a new patient with a record; the patient's file open. */
    private PatientInfoActivity openFile() throws Exception {
        loginAs("13800000001");
        // A unique name keeps this team apart from teams left on the server by earlier tests,
        // since the group is later matched by name.
        team = "组" + uniqueName();
        int teamId = api("POST", "/team", "name", team).getAsJsonObject("data").get("id").getAsInt();
        // Adds user 2 to the new team, so the dialog has a doctor other than the logged-in one to
        // choose.
        api("POST", "/team/inject/2/" + teamId);
        patientName = uniqueName();
        patient = patientWithRecord(patientName);
        // The teams are read from the server and handed to the file screen as the "teams" extra,
        // the same extra the overview test expects a list row to pass on.
        ArrayList<GroupModel> teams = new Gson().fromJson(api("GET", "/teams").get("data"),
                new TypeToken<ArrayList<GroupModel>>() {}.getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientInfoActivity.class)
                .putExtra("patient_id", patient).putExtra("teams", teams);
        PatientInfoActivity file = start(PatientInfoActivity.class, intent);
        // Returns only once the start-follow-up button is shown, so that chooser can click it.
        waitFor(() -> file.findViewById(R.id.patient_info_start_follow_up).getVisibility() == View.VISIBLE);
        return file;
    }

    /** Opens the dialog and expands the test's team; returns the dialog. */
    private Dialog chooser(PatientInfoActivity file) throws Exception {
        click(file, R.id.patient_info_start_follow_up);
        // The dialog opened by the click is the most recent one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView list = dialog.findViewById(R.id.dialog_select_follow_doctor_el_list);
        // The group's position depends on what the server returns, so it is looked up by name
        // rather than fixed.
        openGroup(list, teamPosition(list, team));
        return dialog;
    }

    /**
     * Scans the adapter's groups in order and fails the test with the team name when none matches.
     */
    private static int teamPosition(ExpandableListView list, String team) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (((GroupModel) list.getExpandableListAdapter().getGroup(g)).getName().equals(team)) {
                return g;
            }
        }
        throw new AssertionError(team);
    }

    /** The checkbox of a team member's row as the list lays it out. */
    private CheckBox member(Dialog dialog, String name) {
        ExpandableListView list = dialog.findViewById(R.id.dialog_select_follow_doctor_el_list);
        // A list has child views only after layout, so it is measured and laid out at a fixed
        // 1080x1920 pixels before its rows are scanned; this also picks up rows that a group just
        // opened.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only rows that are laid out are children, and rows without a member name label are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View label = row.findViewById(R.id.item_dialog_select_follow_group_tv_name);
            if (label != null && text(row, R.id.item_dialog_select_follow_group_tv_name).equals(name)) {
                return row.findViewById(R.id.item_dialog_select_follow_group_cb_check);
            }
        }
        throw new AssertionError("no member " + name);
    }

    /**
     * Returns the first checkbox with the row id in the dialog's view tree; the tests rely on that
     * being the logged-in doctor's own row.
     */
    private static CheckBox self(Dialog dialog) {
        return dialog.findViewById(R.id.item_dialog_select_follow_group_cb_check);
    }

    private static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.dialog_select_follow_doctor_tv_confirm).performClick();
        // Lets the work posted by the click run before the caller asserts.
        idle();
    }

    /**
     * Logs in as phone, which replaces the test's session, and lists the names of that doctor's
     * follow-up patients from the server.
     */
    private List<String> followedBy(String phone) throws Exception {
        loginAs(phone);
        List<String> names = new ArrayList<>();
        for (JsonElement p : api("GET", "/patients?type=subsequent&query=all").getAsJsonArray("data")) {
            names.add(p.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    // ---- flows

    /** Another doctor of the team is chosen; the server stores the request and the patient counts in that doctor's 我的随访. */
    @Test
    public void followUpToAnotherDoctor() throws Exception {
        PatientInfoActivity file = openFile();
        Dialog dialog = chooser(file);
        member(dialog, "王芳").setChecked(true);
        confirm(dialog);
        // Sending the request to another doctor closes the file screen.
        waitFor(file::isFinishing);
        assertEquals("随访请求已发送", toast());
        assertTrue(followedBy("13800000002").contains(patientName));
    }

    /** Choosing oneself opens the private chat with the patient. */
    @Test
    public void followUpByOneselfOpensTheChat() throws Exception {
        PatientInfoActivity file = openFile();
        Dialog dialog = chooser(file);
        self(dialog).setChecked(true);
        confirm(dialog);
        // Choosing oneself starts the chat instead of a server request; its data URI carries the
        // target and title.
        Intent chat = shadowOf(file).getNextStartedActivity();
        assertEquals("patient_" + patient, chat.getData().getQueryParameter("targetId"));
        assertEquals(patientName, chat.getData().getQueryParameter("title"));
        assertFalse(dialog.isShowing());
    }

    /** Counts from the server, "发送随访" lists the patients with records, a row opens the file; it reloads on "refresh_follow". */
    @Test
    public void followUpOverview() throws Exception {
        loginAs("13800000001");
        int sent = patientWithRecord(uniqueName());
        // Sends one follow-up through the API, so the server's "send" count includes at least this
        // patient.
        api("POST", "/subsequent", "user_id", "2", "patient_id", "" + sent);
        MainActivity main = start(MainActivity.class);
        // Adapter position 3 is home entry 2 after the header, the entry that opens
        // FollowUpActivity in HomeTest.
        PatientTest.row(main.findViewById(R.id.index_rv_list), 3).performClick();
        idle();
        FollowUpActivity overview = (FollowUpActivity) follow(main);
        // The expected count is read from the server, so the screen must show exactly that value.
        String send = api("GET", "/subsequent/statistics").getAsJsonObject("data").get("send").getAsString();
        waitFor(() -> text(overview.getWindow().getDecorView(), R.id.follow_up_tv_send).equals(send));

        click(overview, R.id.follow_up_tv_send_follow);
        FollwUpSelectActivity select = (FollwUpSelectActivity) follow(overview);
        ExpandableListView list = select.findViewById(R.id.upload_copy_party_el_list);
        // The first group's label counts the doctor's patients that have records, e.g. 5 gives
        // "我的患者 5人".
        int mine = api("GET", "/patient/count?has_records=1").getAsJsonObject("data").get("mine").getAsInt();
        waitFor(() -> group(list, 0).equals("我的患者 " + mine + "人"));

        String name = uniqueName();
        int added = patientWithRecord(name);
        EventBus.getDefault().post("refresh_follow"); // as PatientInfoActivity posts it after a follow-up
        // One more patient with a record and the posted event make the label reload, e.g. from 5
        // to 6.
        waitFor(() -> group(list, 0).equals("我的患者 " + (mine + 1) + "人"));
        openGroup(list, 0);
        int c = PatientTest.child(list, 0, name);
        // The child index is converted to a packed position and then to the flat list position
        // that performItemClick expects.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)), c);
        idle();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(PatientInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(added, intent.getIntExtra("patient_id", 0));
        // The teams passed on to the file are as many as the server lists.
        assertTrue(((List<GroupModel>) intent.getSerializableExtra("teams")).size()
                == api("GET", "/teams").getAsJsonArray("data").size());
    }

    // ---- rules

    /** One choice only: a second box is refused with "仅支持单选" and unchecked, the first choice stays; none gives "请选择随访医生". */
    @Test
    public void singleAndEmptyChoice() throws Exception {
        PatientInfoActivity file = openFile();
        Dialog dialog = chooser(file);
        // With no box checked, confirm shows a message and leaves the dialog open.
        confirm(dialog);
        assertEquals("请选择随访医生", toast());
        assertTrue(dialog.isShowing());

        self(dialog).setChecked(true);
        CheckBox other = member(dialog, "王芳");
        other.setChecked(true);
        assertEquals("仅支持单选", toast());
        assertFalse(other.isChecked());
        confirm(dialog); // still oneself: the chat opens
        assertEquals("patient_" + patient, shadowOf(file).getNextStartedActivity().getData().getQueryParameter("targetId"));

        // The file is still open after the chat started, so the dialog is opened again for the
        // reverse order.
        dialog = chooser(file);
        member(dialog, "王芳").setChecked(true);
        self(dialog).setChecked(true);
        assertEquals("仅支持单选", toast());
        assertFalse(self(dialog).isChecked());
        confirm(dialog); // still the other doctor: the request goes to the server
        waitFor(file::isFinishing);
        assertTrue(followedBy("13800000002").contains(patientName));
    }

    /** A box shows its own doctor's choice when opening a team above lays the rows out anew. */
    @Test
    public void theCheckStaysWithItsDoctor() throws Exception {
        loginAs("13800000001");
        String above = "组" + uniqueName();
        // A second team holding user 3 is made before openFile, so the dialog has another group to
        // open.
        api("POST", "/team/inject/3/" + api("POST", "/team", "name", above).getAsJsonObject("data").get("id").getAsInt());
        Dialog dialog = chooser(openFile());
        member(dialog, "王芳").setChecked(true);
        ExpandableListView list = dialog.findViewById(R.id.dialog_select_follow_doctor_el_list);
        // Opening the other group lays the rows out anew; the check must follow 王芳's row and not
        // the row position.
        openGroup(list, teamPosition(list, above));
        assertFalse(member(dialog, "周杰").isChecked());
        assertTrue(member(dialog, "王芳").isChecked());
    }
}
