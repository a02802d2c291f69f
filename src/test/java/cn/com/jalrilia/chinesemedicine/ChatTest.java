/*
 * Drives the doctor's chat screens under Robolectric against a test server. Helpers post forms
 * straight to the API with the current token, search view trees for widgets and visible text, and
 * open the ChatActivity that a started intent resolves to. patientWrites delivers an image message
 * to RongIM while the main screen's patient tab 消息 page is open. It builds that screen once per
 * test in the main field, so later calls reuse it and openLatest can tap the newest row. The tests
 * check unread counts, toolbar actions, plugin boards, and what each plugin sends to RongIM's
 * conversation and to the server's messages rows.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jay.daguerre.Daguerre;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import cn.com.jalrilia.chinesemedicine.activity.ChatActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyTeamActivity;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.TeamDetailActivity;
import cn.com.jalrilia.chinesemedicine.activity.WebViewActivity;
import cn.com.jalrilia.chinesemedicine.adapter.main.PatientConversationListAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintMessage;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Chat with a patient and its plugins, the message list and its unread counts, team chats' plugins. */
public class ChatTest extends AppTestBase {

    /**
     * Shared by all tests of the class and pre-incremented on each use, so generated phone numbers
     * differ within one run; a counter of 12 gives 13917000012.
     */
    private static int phones;
    /**
     * Null until the first patientWrites call of a test builds the main screen; conversationList
     * and patientTabDot need it set.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void grant() throws Exception {
        StartTest.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Sends a synchronous form POST under the current token, bypassing the app, and returns only
     * the response's data object. The varargs alternate key and value, so ("name", "x", "phone",
     * "y") adds two fields; an odd count throws ArrayIndexOutOfBoundsException at form[i + 1].
     */
    static JsonObject post(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        String json = new OkHttpClient().newCall(new Request.Builder().url(Api.HOST_Api + path).post(body.build())
                .header("Authorization", "Bearer " + StdpApplication.TOKEN).build()).execute().body().string();
        return new Gson().fromJson(json, JsonObject.class).getAsJsonObject("data");
    }

    /**
     * Creates a patient under the current token and returns its id as a string; the phone is 13917
     * plus the counter padded to six digits.
     */
    static String newPatient(String name) throws Exception {
        return post("/patient", "name", name, "phone", "13917" + String.format("%06d", ++phones), "sex", "1", "department", "1")
                .get("id").getAsString();
    }

    /**
     * Depth-first and pre-order: the root is tested before its children, and the first match in
     * child order wins. Returns null when nothing matches, so a chained call such as performClick
     * throws a NullPointerException if the view is absent.
     */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the text of every visible TextView in pre-order, each followed by '|', so a row
     * with one label gives "明天复诊|". Buttons and EditTexts count as TextViews, and only each view's
     * own visibility is checked, not its parents'.
     */
    static String texts(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            b.append(((TextView) root).getText()).append('|');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                b.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Starts what RongIM's conversation link resolves to, as the system would. */
    static ActivityController<ChatActivity> openChat(Activity from) {
        // The assert checks that the package manager maps the intent to ChatActivity; building the
        // activity with that same intent then passes its data and extras to onCreate.
        Intent link = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, link).setup();
        idle();
        return chat;
    }

    static View board(Activity chat) {
        // The board's direct children are the plugin cells that plugin and pluginTitles read.
        return ((io.rong.imkit.RongExtension) chat.findViewById(io.rong.imkit.R.id.rc_extension)).getPluginBoard();
    }

    static void plugin(Activity chat, String title) {
        // Clicks the first TextView on the board whose text equals the title; an unknown title
        // makes find return null, and the click throws.
        find(board(chat), TextView.class, t -> t.getText().toString().equals(title)).performClick();
        idle();
    }

    static List<String> pluginTitles(Activity chat) {
        List<String> titles = new ArrayList<>();
        // Each direct child is cast to TextView, so titles come back in board order, which the
        // tests compare with fixed lists.
        for (int i = 0; i < ((ViewGroup) board(chat)).getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) board(chat)).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static List<Message> messages(Conversation.ConversationType type, String target) {
        Conversation c = RongIM.getInstance().getConversation(type, target);
        // An empty list, rather than null, when RongIM has no such conversation yet, so waitFor
        // conditions can poll the size before the first message arrives.
        return c == null ? new ArrayList<>() : c.getMessages();
    }

    static long weChatMessages(String patientId) {
        // Counts server rows addressed to the patient, which shows what the app forwarded to the
        // server as opposed to what RongIM holds.
        return server.rowsOf("messages").stream().filter(m -> m.get("to_patient").getAsString().equals(patientId)).count();
    }

    private ListView conversationList() {
        // Picks, out of the main window's views, the ListView whose adapter is the patient
        // conversation adapter.
        return find(main.get().getWindow().getDecorView(), ListView.class, l -> l.getAdapter() instanceof PatientConversationListAdapter);
    }

    private View patientTabDot() {
        TabLayout tabs = main.get().findViewById(R.id.patient_message_tab);
        // The unread dot sits in the custom view of the tab at index 0.
        return tabs.getTabAt(0).getCustomView().findViewById(R.id.tv_tab_title_msg);
    }

    /** The texts of one row of the chat's message list, as it shows them. */
    static String shownMessage(Activity chat, int position) {
        // android.R.id.list identifies the chat's message list; getView with a null convertView
        // builds a fresh row for the position, whatever is on screen.
        ListView list = find(chat.getWindow().getDecorView(), ListView.class, l -> l.getId() == android.R.id.list);
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Types the words into the chat's input bar and taps 发送. */
    static void say(Activity chat, String words) {
        View bar = chat.findViewById(io.rong.imkit.R.id.rc_extension);
        // The first EditText in the extension is the input field, and the send button is found by
        // its 发送 label.
        find(bar, EditText.class, e -> true).setText(words);
        find(bar, Button.class, b -> b.getText().toString().equals("发送")).performClick();
        idle();
    }

    /** The patient, named in his message's user info, writes in while the doctor has the patient tab's 消息 page open. */
    private void patientWrites(String patientId, String name) {
        // Only the first call of a test builds the main screen and selects the patient tab and its
        // 消息 page; later calls only deliver another message to the screen already open.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            ((ViewGroup) main.get().findViewById(R.id.main_tabs)).getChildAt(MainActivity.POS_PATIENT).performClick();
            later();
            ((TabLayout) main.get().findViewById(R.id.patient_message_tab)).getTabAt(0).select();
            idle();
        }
        Uri photo = Uri.parse("file:///patient.png");
        ImageMessage content = ImageMessage.obtain(photo, photo);
        // The user info carries the name that the conversation row and chat title show; the target
        // id "patient_" plus the server id is the form every lookup in this class uses.
        content.setUserInfo(new UserInfo("patient_" + patientId, name, null));
        RongIM.getInstance().receiveMessage(Message.obtain("patient_" + patientId, Conversation.ConversationType.PRIVATE, content));
        idle();
        later();
    }

    /** Taps the latest conversation of the message list. */
    private ActivityController<ChatActivity> openLatest() {
        ListView list = conversationList();
        // Position 0 is taken as the latest conversation; openChat then resolves the intent the
        // click started.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        return openChat(main.get());
    }

    private ActivityController<ChatActivity> chatFromMessageList(String patientId, String name) {
        patientWrites(patientId, name);
        return openLatest();
    }

    @Test
    public void messageListShowsUnreadAndOpensChat() throws Exception {
        loginAs("13800000001");
        String id = newPatient("孙悦");
        patientWrites(id, "孙悦");
        // A row built fresh for position 0 should show the sender's name and an unread count of 1
        // for the one message.
        View row = conversationList().getAdapter().getView(0, null, conversationList());
        assertEquals("孙悦", text(row, R.id.item_patient_message_list_name));
        assertEquals("1", text(row, R.id.item_patient_message_list_msg));
        assertEquals(View.VISIBLE, patientTabDot().getVisibility());
        ActivityController<ChatActivity> controller = openLatest();
        ChatActivity chat = controller.get();
        assertEquals("孙悦", text(chat.getWindow().getDecorView(), R.id.toolbar_title_tv));
        // The 添加病历 action appears only after a load, so it is polled rather than asserted at once.
        waitFor(() -> text(chat.getWindow().getDecorView(), R.id.toolbar_right_iv).equals("添加病历"));
        assertEquals(View.VISIBLE, chat.findViewById(io.rong.imkit.R.id.rc_extension).getVisibility());
        // Opening the chat clears the conversation's unread count in RongIM.
        assertEquals(0, RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, "patient_" + id).getUnreadMessageCount());
        click(chat, R.id.toolbar_right_iv);
        Intent file = shadowOf(chat).getNextStartedActivity();
        assertEquals(PatientInfoActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(Integer.parseInt(id), file.getIntExtra("patient_id", 0));
        assertTrue((file.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // After the chat is torn down and pending work has run, both the tab dot and the row's
        // unread badge must be hidden.
        controller.pause().stop().destroy();
        later();
        assertEquals(View.GONE, patientTabDot().getVisibility());
        assertEquals(View.GONE, conversationList().getAdapter().getView(0, null, conversationList())
                .findViewById(R.id.item_patient_message_list_msg).getVisibility());

        // A row that loaded a patient's photo, reused for a conversation with none, keeps no image request.
        ImageMessage photo = ImageMessage.obtain(Uri.parse("file:///p.png"), Uri.parse("file:///p.png"));
        // This message is newer, so it takes position 0 and 孙悦 moves to 1; getView(1, withPhoto)
        // then rebinds the row that had a head image.
        photo.setUserInfo(new UserInfo("patient_" + newPatient("周敏"), "周敏", Uri.parse(Api.HOST + "/images/doctor1.png")));
        RongIM.getInstance().receiveMessage(Message.obtain(photo.getUserInfo().getUserId(), Conversation.ConversationType.PRIVATE, photo));
        later();
        View withPhoto = conversationList().getAdapter().getView(0, null, conversationList());
        View reused = conversationList().getAdapter().getView(1, withPhoto, conversationList());
        assertEquals("孙悦", text(reused, R.id.item_patient_message_list_name));
        assertNull(reused.findViewById(R.id.item_patient_message_list_head).getTag());
    }

    @Test
    public void pluginsSendQuestionnairesAndPhotos() throws Exception {
        loginAs("13800000001");
        String id = newPatient("钱程");
        ChatActivity chat = chatFromMessageList(id, "钱程").get();
        waitFor(() -> text(chat.getWindow().getDecorView(), R.id.toolbar_right_iv).equals("添加病历"));

        plugin(chat, "问诊单");
        // Message 0 is the patient's image; the 问诊单 plugin adds a hint at index 1, and the chosen
        // scale adds another at index 2.
        waitFor(() -> messages(Conversation.ConversationType.PRIVATE, "patient_" + id).size() == 2);
        plugin(chat, "量表");
        MaterialDialog scales = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 2 of the scale dialog's choices is the one whose hint names 焦虑症量表.
        scales.setSelectedIndex(2);
        scales.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> messages(Conversation.ConversationType.PRIVATE, "patient_" + id).size() == 3);
        List<Message> sent = messages(Conversation.ConversationType.PRIVATE, "patient_" + id);
        assertEquals("您已向 钱程 发送问诊单", ((HintMessage) sent.get(1).getContent()).getContent());
        assertEquals("您已向 钱程 发送了焦虑症量表", ((HintMessage) sent.get(2).getContent()).getContent());
        assertTrue(shownMessage(chat, 2).contains("您已向 钱程 发送了焦虑症量表"));

        // 照片: the picker's result goes out as an image message and to the server for the patient
        plugin(chat, "照片");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker allows at most six photos.
        assertEquals(6, pick.getIntExtra(Daguerre.EXTRA_MAX_SELECTABLE, 0));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Daguerre.EXTRA_RESULT_SELECTION,
                new ArrayList<>(Arrays.asList(AuthTest.image("tongue.png").getPath()))));
        // Completion is awaited on the server side, as one messages row addressed to the patient.
        waitFor(() -> weChatMessages(id) == 1);
        assertTrue(messages(Conversation.ConversationType.PRIVATE, "patient_" + id).get(3).getContent() instanceof ImageMessage);

        // 相机: the capture intent's result, the same path
        plugin(chat, "相机");
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes where the FileProvider's "external" root maps the given uri
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent carries no picture of its own, so receiveResult with an empty Intent
        // works only because the file already sits at the path the uri maps to.
        Files.copy(AuthTest.image("shot.png").toPath(),
                new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length())).toPath());
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitFor(() -> weChatMessages(id) == 2);
        // reduce keeps the last matching row, which is the one the camera result just stored, the
        // second for this patient.
        JsonObject stored = server.rowsOf("messages").stream().filter(m -> m.get("to_patient").getAsString().equals(id))
                .reduce((a, b) -> b).get();
        assertEquals("image", stored.get("type").getAsString());
        assertEquals(StdpApplication.doctorModel.getId(), stored.get("from_user").getAsInt());
        assertTrue(stored.get("material").getAsString().startsWith(Api.HOST + "/uploads/"));

        // the questionnaires sent are listed when the chat opens again, each opening its page
        ChatActivity again = chatFromMessageList(id, "钱程").get();
        RecyclerView questions = again.findViewById(R.id.chat_rv_questions);
        // The list fills after a load, so both the adapter and its count of 2 are polled: one row
        // each for the 问诊单 and the scale sent earlier.
        waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getItemCount() == 2);
        assertEquals("收起问诊单", text(again.getWindow().getDecorView(), R.id.chat_tv_open));
        assertTrue(texts(questions.getChildAt(0)).contains("问诊单"));
        questions.getChildAt(0).performClick();
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Api.HOST + "/questionnaire/preview?category=interrogation&type=universal", page.getStringExtra("url"));
        assertEquals("问诊单", page.getStringExtra("title"));

        // typed words go out as text messages, each shown; empty text sends nothing; the 消息 row shows the last
        say(again, "舌苔好些了吗");
        // The empty send adds nothing. The eight messages are two patient images (indices 0 and 5,
        // since reopening through patientWrites delivers another), two hints, two sent images, and
        // the two texts at 6 and 7.
        say(again, "");
        say(again, "明天复诊");
        List<Message> all = messages(Conversation.ConversationType.PRIVATE, "patient_" + id);
        assertEquals(8, all.size());
        // A send clears the input field.
        assertEquals("", find(again.findViewById(io.rong.imkit.R.id.rc_extension), EditText.class, e -> true).getText().toString());
        assertEquals("舌苔好些了吗|", shownMessage(again, 6));
        assertEquals("明天复诊|", shownMessage(again, 7));
        View row = conversationList().getAdapter().getView(0, null, conversationList());
        // The conversation row's diagnose field shows the text of the last message.
        assertEquals("明天复诊", text(row, R.id.item_patient_message_list_diagnose));
    }

    @Test
    public void endedConsultationAndTeamChatPlugins() throws Exception {
        // The counter is shared with newPatient, so this doctor's number cannot clash with a
        // patient phone in the run. 李雷 is created under this other doctor, and the chat that
        // 13800000001 then opens is shown as ended.
        loginAs("13917" + String.format("%06d", ++phones));
        String other = newPatient("李雷");
        loginAs("13800000001");
        ChatActivity ended = chatFromMessageList(other, "李雷").get();
        waitFor(() -> "本次问诊已结束，无法进行回话".equals(toast()));
        assertEquals(View.GONE, ended.findViewById(io.rong.imkit.R.id.rc_extension).getVisibility());
        assertNotEquals("添加病历", text(ended.getWindow().getDecorView(), R.id.toolbar_right_iv));
        // With the input bar hidden, the board still lists all four patient plugins.
        assertEquals(Arrays.asList("相机", "照片", "问诊单", "量表"), pluginTitles(ended));

        // a team chat, opened from My teams: camera and photo only, nothing sent to a patient
        String team = post("/team", "name", "会诊组" + phones).get("id").getAsString();
        MyTeamActivity teams = start(MyTeamActivity.class);
        RecyclerView list = teams.findViewById(R.id.my_team_rv_list);
        waitFor(() -> find(list, TextView.class, t -> t.getText().toString().startsWith("会诊组" + phones)) != null);
        View cell = find(list, TextView.class, t -> t.getText().toString().startsWith("会诊组" + phones));
        // Climbs from the matched TextView to the list's direct child, the item view that handles
        // the click.
        while (cell.getParent() != list) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        ChatActivity group = openChat(teams).get();
        assertEquals(Arrays.asList("相机", "照片"), pluginTitles(group));
        assertEquals("编辑", text(group.getWindow().getDecorView(), R.id.toolbar_right_iv));
        click(group, R.id.toolbar_right_iv);
        Intent detail = shadowOf(group).getNextStartedActivity();
        assertEquals(TeamDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(team, detail.getStringExtra("id"));
        // Snapshot of all server message rows; a team photo must add none, unlike a patient photo.
        long before = server.rowsOf("messages").size();
        plugin(group, "照片");
        Intent pick = shadowOf(group).getNextStartedActivityForResult().intent;
        shadowOf(group).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Daguerre.EXTRA_RESULT_SELECTION,
                new ArrayList<>(Arrays.asList(AuthTest.image("team.png").getPath()))));
        waitFor(() -> messages(Conversation.ConversationType.GROUP, "team_" + team).size() == 1);
        assertTrue(messages(Conversation.ConversationType.GROUP, "team_" + team).get(0).getContent() instanceof ImageMessage);
        // Pending work runs before the count is compared, so a late upload would still show up.
        later();
        assertEquals(before, server.rowsOf("messages").size());
    }
}
