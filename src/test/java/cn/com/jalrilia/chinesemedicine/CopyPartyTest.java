/*
 * Exercises the copy-party screens: a team's shared records listed page by page with pull to
 * refresh and load more, a record opened into the patient file and team chat, one patient shared
 * to a team from grouped lists, and the no-team path to creating a team. Setup calls go through
 * TeamTest's api helper under whatever token StdpApplication.TOKEN holds, so tests reassign that
 * field to act as another doctor. offline swaps OkGo's client for one that always fails and keeps
 * the real one in the static online field until offline(false) restores it.
 */
package cn.com.jalrilia.chinesemedicine;

import static cn.com.jalrilia.chinesemedicine.TeamTest.api;
import static cn.com.jalrilia.chinesemedicine.TeamTest.newTeam;
import static cn.com.jalrilia.chinesemedicine.TeamTest.next;
import static cn.com.jalrilia.chinesemedicine.TeamTest.row;
import static cn.com.jalrilia.chinesemedicine.TeamTest.shown;
import static cn.com.jalrilia.chinesemedicine.TeamTest.tab;
import static cn.com.jalrilia.chinesemedicine.TeamTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.google.gson.JsonArray;
import com.lzy.okgo.OkGo;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import cn.com.jalrilia.chinesemedicine.activity.CopyPartyActivity;
import cn.com.jalrilia.chinesemedicine.activity.CopyPartyListActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyTeamActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.UploadCopyPartyActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.fragment.main.IndexFragment;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

/** Copy party: a team's shared records page by page; sharing a patient to a team. */
public class CopyPartyTest extends AppTestBase {

    static void share(int team, int patient) throws Exception {
        // Records a share of the patient with the team on the server, under the current token.
        api("POST", "/transcribe", new FormBody.Builder().add("team_id", team + "").add("patient_id", patient + "").build());
    }

    /** Home entry 抄方, then the given team's row: the team's list of shared records. */
    static CopyPartyListActivity openTeamList(int team) {
        MainActivity main = start(MainActivity.class);
        // Row 4 of the home list is the 抄方 entry; follow then reaches the screen the click
        // started.
        row(tab(main, IndexFragment.class).getView().findViewById(R.id.index_rv_list), 4).performClick();
        idle();
        Activity teams = follow(main);
        assertTrue(teams instanceof CopyPartyActivity);
        RecyclerView list = teams.findViewById(R.id.copy_party_rv_list);
        List<GroupModel> shownTeams = ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData();
        // indexOf compares with equals, so the position is that of the shown team equal to a
        // GroupModel built from the id alone; a team that is not shown gives -1.
        row(list, shownTeams.indexOf(new GroupModel(team))).performClick();
        idle();
        return (CopyPartyListActivity) follow(teams);
    }

    static View layout(ExpandableListView list, int flatPosition) {
        // Measures and lays out the list at 1080 by 5000 so its rows exist as children. The flat
        // position is then turned into a child index by subtracting the first visible position; a
        // position past the laid-out rows yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    @Test
    public void teamRecordsPageByPageAndOpenInPreview() throws Exception {
        loginAs("13800000001");
        // Doctor 1's token is kept so the test can switch accounts by assigning
        // StdpApplication.TOKEN, which api sends with each call.
        String doctor1 = StdpApplication.TOKEN;
        String name = unique("抄");
        int team = newTeam(name);
        int colleague = loginAs(unique("139150")).getId();
        String colleagueToken = StdpApplication.TOKEN;
        StdpApplication.TOKEN = doctor1;
        // Doctor 1 adds the colleague to the team and shares patient 2 first, so that record is
        // expected as the 16th row, after the colleague's 15.
        api("POST", "/team/inject/" + colleague + "/" + team, new FormBody.Builder().build());
        share(team, 2);
        StdpApplication.TOKEN = colleagueToken;
        for (int i = 0; i < 15; i++) {
            // Phones repeat every ten because of i % 10: 患者3 and 患者13 both get 13916000003.
            int patient = api("POST", "/patient", new FormBody.Builder().add("name", "患者" + i).add("phone", "1391600000" + (i % 10))
                    .add("sex", "1").add("department", "1").build()).getAsJsonObject("data").get("id").getAsInt();
            share(team, patient);
        }
        loginAs("13800000001");

        CopyPartyListActivity records = openTeamList(team);
        assertEquals(name + "处方库", shown(records, R.id.toolbar_title));
        RecyclerView list = records.findViewById(R.id.copy_party_list_rv_list);
        // The first page holds 15 of the 16 records, newest first, so 患者14 leads.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("患者14", text(row(list, 0), R.id.item_upload_prescription_tv_name_value));
        // A pull to refresh, as the user would: here the first page's answer came before onAfterView turned paging off,
        // which only the test's synchronous calls make happen.
        ((com.scwang.smartrefresh.layout.SmartRefreshLayout) records.findViewById(R.id.refreshLayout)).autoRefresh();
        idle();
        // Laying the list out 800 px high and scrolling far past its end triggers load more, which
        // brings page 2 with the 16th record.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 800);
        list.scrollBy(0, 100000);
        idle();
        assertEquals(16, list.getAdapter().getItemCount());
        View last = row(list, 15);
        assertEquals("刘洋", text(last, R.id.item_upload_prescription_tv_name_value));
        assertEquals("胃痛", text(last, R.id.item_upload_prescription_tv_zd_value));
        assertEquals("柴胡疏肝散", text(last, R.id.item_upload_prescription_tv_cf_value));
        // The uploader's name is followed by two spaces and the upload time, whose year begins
        // with 20.
        assertTrue(text(last, R.id.item_upload_prescription_tv_upload_nameAndTime).startsWith("李明  上传于20"));

        last.performClick();
        idle();
        Activity file = follow(records);
        assertTrue(file instanceof PatientInfoActivity);
        assertEquals("处方详情", shown(file, R.id.toolbar_title_tv));
        // In this preview the toolbar's right action shows no text.
        assertEquals("", shown(file, R.id.toolbar_right_iv));
        assertEquals(2, file.getIntent().getIntExtra("patient_id", 0));
        click(file, R.id.patient_info_bottom_team_chat);
        Activity chat = next(file);
        // The team chat title is the team name with its member count, 2 once the colleague has
        // joined.
        assertEquals(name + "(2)", shown(chat, R.id.toolbar_title_tv));

        // Offline, a pull to refresh and a load more both end; back online, the first page replaces the 16 rows
        // and the next load more asks for page 2 again, its row told to the list as inserted.
        SmartRefreshLayout refresh = records.findViewById(R.id.refreshLayout);
        offline(true);
        refresh.autoRefresh();
        idle();
        // The refresh ends even though its request failed.
        assertFalse(refresh.isRefreshing());
        offline(false);
        refresh.autoRefresh();
        idle();
        assertEquals("患者14", text(row(list, 0), R.id.item_upload_prescription_tv_name_value));
        assertEquals(15, list.getAdapter().getItemCount());
        offline(true);
        RecordTestSupport.scrollToEnd(list);
        // Load more also ends after its failed request.
        assertFalse(refresh.isLoading());
        offline(false);
        // Insert notifications that the list receives from here on are collected; one insertion
        // for the 16th row is expected.
        List<String> added = PatientTest.inserts(list);
        RecordTestSupport.scrollToEnd(list);
        assertEquals("[15+1]", added.toString());
        assertEquals("刘洋", text(row(list, 15), R.id.item_upload_prescription_tv_name_value));
    }

    /**
     * The client that was in use before going offline. It is null until offline(true) has run
     * once, so offline(false) must follow an offline(true).
     */
    private static OkHttpClient online;

    /** While offline every call of the app fails as it does without a network. */
    static void offline(boolean off) {
        if (off) {
            online = OkGo.getInstance().getOkHttpClient();
            // The interceptor throws before any request leaves, so every OkGo call fails with an
            // IOException, the checked exception OkHttp interceptors may throw.
            OkGo.getInstance().setOkHttpClient(online.newBuilder().addInterceptor(chain -> {
                throw new IOException("offline");
            }).build());
        } else {
            OkGo.getInstance().setOkHttpClient(online);
        }
    }

    @Test
    public void sharePatientToTeam() throws Exception {
        loginAs("13800000001");
        List<Throwable> crashes = new java.util.ArrayList<>();
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(crashes::add); // what would end the app on a phone
        Activity none = start(UploadCopyPartyActivity.class); // no team given: the screen says so and closes
        assertEquals("暂无团队病历上传", toast());
        assertTrue(none.isFinishing());
        // Nothing reached RxJava's global error handler while that screen closed.
        assertEquals("[]", crashes.toString());
        int team = newTeam(unique("抄"));
        CopyPartyListActivity records = openTeamList(team);
        click(records, R.id.copy_party_list_tv_upload);
        Activity upload = follow(records);
        assertTrue(upload instanceof UploadCopyPartyActivity);
        ExpandableListView groups = upload.findViewById(R.id.upload_copy_party_el_list);
        // Each group header shows its size as N人, compared with the API's own counts for the mine,
        // follow-up and team-candidate lists.
        int mine = api("GET", "/patients?type=mine", null).getAsJsonArray("data").size();
        assertEquals(mine + "人", text(layout(groups, 0), R.id.item_patient_group_value));
        int follows = api("GET", "/patients?type=subsequent", null).getAsJsonArray("data").size();
        assertEquals(follows + "人", text(layout(groups, 1), R.id.item_patient_group_value));
        int candidates = api("GET", "/team/" + team, null).getAsJsonObject("data").get("patients_count").getAsInt();
        assertEquals(candidates + "人", text(layout(groups, 2), R.id.item_patient_group_value));

        // Expanding group 0 lays its patients out after the header, at flat positions 1 onward.
        groups.performItemClick(layout(groups, 0), 0, 0);
        idle();
        assertEquals(mine, groups.getExpandableListAdapter().getChildrenCount(0));
        // Confirming with nothing picked is refused with a toast.
        click(upload, R.id.toolbar_right_iv);
        assertEquals("请选择患者上传", toast());
        // Picking 刘洋 checks his box; picking 张伟 after that is refused as single choice and leaves
        // that box unchecked.
        assertTrue(pick(groups, patientRow(groups, "刘洋")).isChecked());
        assertTrue(!pick(groups, patientRow(groups, "张伟")).isChecked());
        assertEquals("仅支持单选", toast());
        // Confirming with one pick closes the upload screen, and the team list reloads to the
        // single shared record.
        click(upload, R.id.toolbar_right_iv);
        assertTrue(upload.isFinishing());
        idle();
        RecyclerView list = records.findViewById(R.id.copy_party_list_rv_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("刘洋", text(row(list, 0), R.id.item_upload_prescription_tv_name_value));
        JsonArray shared = api("GET", "/transcribes/" + team, null).getAsJsonArray("data");
        // The shared record's patient is id 2, the server's id for 刘洋.
        assertEquals(2, shared.get(0).getAsJsonObject().getAsJsonObject("patient").get("id").getAsInt());
    }

    /** The flat position of the patient's row. */
    static int patientRow(ExpandableListView groups, String name) {
        // Starts after group header 0 and has no upper bound, so it returns only when the name is
        // found.
        for (int i = 1; ; i++) {
            if (name.equals(text(layout(groups, i), R.id.item_patient_message_list_name))) {
                return i;
            }
        }
    }

    /** Taps the check box of the row at the flat position. */
    static CheckBox pick(ExpandableListView groups, int flatPosition) {
        // The row's check box toggles the pick that the upload screen's confirm action sends.
        CheckBox box = layout(groups, flatPosition).findViewById(R.id.item_patient_message_list_cb_select);
        box.performClick();
        idle();
        return box;
    }

    @Test
    public void noTeamLeadsToMyTeamsAndANewTeamAppears() throws Exception {
        // A brand-new doctor has no team, so row 0 is the empty-state cell with its add link.
        loginAs(unique("139151"));
        CopyPartyActivity teams = start(CopyPartyActivity.class);
        RecyclerView list = teams.findViewById(R.id.copy_party_rv_list);
        row(list, 0).findViewById(R.id.layout_empty_party_list_add).performClick();
        idle();
        Activity myTeams = follow(teams);
        assertTrue(myTeams instanceof MyTeamActivity);
        click(myTeams, R.id.my_team_tv_add);
        String name = unique("新");
        TeamTest.confirm(name);
        // The copy-party list opened earlier shows the new team at row 0 once the team has been
        // created on My teams.
        assertEquals(name, text(row(list, 0), R.id.item_patient_group_name));
    }
}
