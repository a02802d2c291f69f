/*
 * Exercises the team screens against the server: helpers create teams and read member counts
 * through direct HTTP calls, open screens by following the intents each activity starts, and lay
 * out list rows so their views can be found. Tests log in as one doctor and give teams unique
 * names so repeated runs don't find each other's teams. They check toasts, titles, list rows,
 * EventBus posts, RongIM group messages and the decoded team QR code. The member test pauses and
 * stops the detail screen while the doctor screen adds a member, then restarts it to see the new
 * count.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrilia.chinesemedicine.activity.ChatActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyTeamActivity;
import cn.com.jalrilia.chinesemedicine.activity.TeamDetailActivity;
import cn.com.jalrilia.chinesemedicine.activity.TeamQrCodeActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.fragment.main.MineFragment;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintMessage;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** My teams and their chat, creating a team, a team's detail, members and QR code. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TeamTest extends AppTestBase {

    /** Calls the server as the logged-in doctor, for data the test sets up or reads back. */
    static JsonObject api(String method, String path, RequestBody body) throws Exception {
        // Callers of GET pass a null body; OkHttp refuses a null body for POST, so POST callers
        // must build one. The bearer token is the one loginAs left in StdpApplication.TOKEN, so a
        // login must come first.
        Request request = new Request.Builder().url(Api.HOST_Api + path).method(method, body)
                .header("Authorization", "Bearer " + StdpApplication.TOKEN).build();
        return new Gson().fromJson(new OkHttpClient().newCall(request).execute().body().string(), JsonObject.class);
    }

    /** A new team of the logged-in doctor; returns its id. */
    static int newTeam(String name) throws Exception {
        // The reply wraps the new team under "data"; its "id" is the number later used in the
        // "team_" chat ids and the QR link.
        return api("POST", "/team", new FormBody.Builder().add("name", name).build())
                .getAsJsonObject("data").get("id").getAsInt();
    }

    static int members(int team) throws Exception {
        // Reads the member count straight from the server, so the detail tests can compare it with
        // what the screen shows.
        return api("GET", "/team/" + team, null).getAsJsonObject("data").get("members_count").getAsInt();
    }

    /** Starts the activity the given one started last, resolving an implicit intent (RongIM's chats) as the system would. */
    static Activity next(Activity from) {
        // Peeks rather than takes, so the intent stays queued for follow; the class name is set on
        // that same queued object, which then reaches follow as an explicit intent.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent.getComponent() == null) {
            // An intent with no component is resolved through the package manager; if nothing
            // matches, resolveActivity gives null and this line throws.
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo;
            intent.setClassName(info.packageName, info.name);
        }
        return follow(from);
    }

    static String shown(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String unique(String prefix) {
        // Keeps the last five digits of the microsecond count, zero-padded: nanoTime 123456789012
        // gives 123456789, then 56789, so "队" becomes "队56789", and a count of 42 gives "队00042".
        // Names repeat every 0.1 seconds of nanoTime.
        return prefix + String.format("%05d", System.nanoTime() / 1000 % 100000);
    }

    /** The fragment of the main screen's tab, whose views the user taps. */
    static <T extends Fragment> T tab(MainActivity main, Class<T> clazz) {
        // The first fragment of the class wins; with none, the AssertionError names the missing
        // class.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (clazz.isInstance(f)) {
                return clazz.cast(f);
            }
        }
        throw new AssertionError(clazz.getSimpleName());
    }

    static View row(RecyclerView list, int adapterPosition) {
        // An exact 1080 by 5000 layout gives view holders to every row that fits. A position
        // beyond that has no holder, and the line after throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(adapterPosition).itemView;
    }

    /** Types into the shown input dialog and taps its confirm view. */
    static void confirm(String value) {
        // Acts on the latest dialog, so the input dialog must be the one opened last. idle lets
        // the click's toasts, posts and requests run before the test checks them.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_input_team_name_et_value)).setText(value);
        d.findViewById(R.id.dialog_input_team_name_tv_confirm).performClick();
        idle();
    }

    static MyTeamActivity openMyTeams() {
        MainActivity main = start(MainActivity.class);
        // Opens My Teams as a user does, by tapping the team entry of the Mine tab; the cast fails
        // if the tap started another screen.
        tab(main, MineFragment.class).getView().findViewById(R.id.mine_tv_team).performClick();
        idle();
        return (MyTeamActivity) follow(main);
    }

    /**
     * Filled only while the test is registered with EventBus, which createTeamOpensItsChat does
     * just around its second confirm.
     */
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onPosted(String code) {
        posted.add(code);
    }

    @Test
    public void createTeamOpensItsChat() throws Exception {
        loginAs("13800000001");
        MyTeamActivity teams = openMyTeams();
        click(teams, R.id.my_team_tv_add);
        // An empty name is rejected with a toast; no team is created and the dialog is reused
        // below.
        confirm("");
        assertEquals("内容不能为空", toast());

        EventBus.getDefault().register(this);
        String name = unique("新队");
        confirm(name);
        EventBus.getDefault().unregister(this);
        assertEquals("团队创建成功", toast());
        assertTrue(posted.contains("refresh_team"));
        RecyclerView list = teams.findViewById(R.id.my_team_rv_list);
        List<GroupModel> shown = ((cn.com.jalrilia.chinesemedicine.adapter.TeamAdapter) list.getAdapter()).getData();
        // The new team is expected at the end of the adapter's data.
        GroupModel team = shown.get(shown.size() - 1);
        assertEquals(name, team.getName());

        // The new team's chat opens through RongIM's implicit intent, which next resolves.
        Activity chat = next(teams);
        assertTrue(chat instanceof ChatActivity);
        assertEquals(name, shown(chat, R.id.toolbar_title_tv));
        // The group chat id is "team_" plus the team id; its first message must be the hint, whose
        // encoded bytes are read as UTF-8 text.
        Message hint = RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, "team_" + team.getId())
                .getMessages().get(0);
        assertTrue(new String(hint.getContent().encode(), "UTF-8").contains("添加成员开始沟通协作吧"));
    }

    @Test
    public void myTeamsShowUnreadAndOpenChatAndDetail() throws Exception {
        loginAs("13800000001");
        String name = unique("队");
        int id = newTeam(name);
        MyTeamActivity teams = openMyTeams();
        RecyclerView list = teams.findViewById(R.id.my_team_rv_list);
        List<GroupModel> shown = ((cn.com.jalrilia.chinesemedicine.adapter.TeamAdapter) list.getAdapter()).getData();
        // Finds the team by a GroupModel built from its id, so this relies on GroupModel equality
        // matching that id. Adapter positions run one ahead of the data list; for example, data
        // index 3 is position 4.
        int position = shown.indexOf(new GroupModel(id)) + 1;
        assertEquals(name, text(row(list, position), R.id.item_patient_group_name));
        // Before any message the unread badge is invisible; after one group message to "team_"
        // plus id it reads "1".
        assertEquals(View.INVISIBLE, row(list, position).findViewById(R.id.item_patient_group_msg).getVisibility());

        RongIM.getInstance().receiveMessage(Message.obtain("team_" + id, Conversation.ConversationType.GROUP, new HintMessage("你好")));
        idle();
        assertEquals("1", text(row(list, position), R.id.item_patient_group_msg));

        row(list, position).performClick();
        idle();
        Activity chat = next(teams);
        assertEquals(name, shown(chat, R.id.toolbar_title_tv));
        assertEquals("编辑", shown(chat, R.id.toolbar_right_iv));
        click(chat, R.id.toolbar_right_iv);
        Activity detail = follow(chat);
        // The title counts only the creator, since this team has no other members.
        assertEquals("团队详情(1人)", shown(detail, R.id.toolbar_title_tv));
    }

    @Test
    public void teamDetailAddsAndRemovesMembersAndShowsQrCode() throws Exception {
        loginAs("13800000001");
        String name = unique("队");
        int id = newTeam(name);
        // Built through a controller rather than start, so the test can later drive this screen's
        // lifecycle; the id goes in as a string extra.
        ActivityController<TeamDetailActivity> controller = Robolectric.buildActivity(TeamDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeamDetailActivity.class).putExtra("id", id + "")).setup();
        idle();
        TeamDetailActivity detail = controller.get();
        RecyclerView list = detail.findViewById(R.id.team_detail_rv_list);
        // Position 0 is the add-member row and position 1 is the logged-in doctor; the new member
        // lands at position 2.
        assertEquals("李明", text(row(list, 1), R.id.item_team_detail_tv_name));

        row(list, 0).performClick();
        idle();
        confirm("13800000003");
        Activity doctor = follow(detail);
        assertEquals("13800000003", doctor.getIntent().getStringExtra("phone"));
        assertEquals("周杰", shown(doctor, R.id.doctor_info_tv_name));
        // Pauses and stops the detail screen, as the system would when the doctor screen covers
        // it. The restart below brings it back, so the detail shows the added member.
        controller.pause().stop();
        click(doctor, R.id.doctor_info_tv_team);
        assertEquals("添加成功", toast());
        assertTrue(doctor.isFinishing());
        controller.restart().start().resume();
        idle();
        assertEquals("团队详情(2人)", shown(detail, R.id.toolbar_title_tv));
        assertEquals(2, members(id));

        // A long click on the member opens a MaterialDialog; its positive action removes the
        // member, and both the title and the server count go back to 1.
        assertTrue(row(list, 2).performLongClick());
        idle();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否删除周杰医生", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("团队详情(1人)", shown(detail, R.id.toolbar_title_tv));
        assertEquals(1, members(id));

        click(detail, R.id.toolbar_right_iv);
        Activity qr = follow(detail);
        assertTrue(qr instanceof TeamQrCodeActivity);
        assertEquals(name, shown(qr, R.id.team_qrcode_name));
        android.widget.ImageView code = qr.findViewById(R.id.team_qrcode_iv_qrcode);
        // The QR image appears later, so the test waits for the drawable before decoding it into
        // the team's scan link.
        waitFor(() -> code.getDrawable() != null);
        assertEquals(Api.HOST + "/scan?type=2&id=" + id, QrTest.decode(code));
    }

    @Test
    public void addMemberDialogChecksThePhone() throws Exception {
        loginAs("13800000001");
        TeamDetailActivity detail = start(TeamDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeamDetailActivity.class).putExtra("id", newTeam(unique("队")) + ""));
        row(detail.findViewById(R.id.team_detail_rv_list), 0).performClick();
        idle();
        // Each invalid phone gets its own toast: empty, one that fails the format check, and
        // twelve digits, which is over the eleven allowed. The dialog stays open and no screen
        // starts.
        confirm("");
        assertEquals("输入医生手机号内容不能为空", toast());
        confirm("12800000003");
        assertEquals("手机号码格式不正确，请输入正确的手机号", toast());
        confirm("138000000031");
        assertEquals("内容最多11字", toast());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }
}
