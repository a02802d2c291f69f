/*
 * Drives the Mine tab of the main screen under Robolectric, with server data set up through the
 * server rows and authenticated form posts. It checks the profile header for three doctors: a
 * verified one, one with no avatar and one not yet verified. It then exercises the settings
 * screen's agreement, version, cache and logout rows, and opens the toolbox's entries and its four
 * scale pages. Each test logs in first and reaches the tab through mine(). post() changes server
 * state with the current token, so that the app's next load shows the change.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.SettingActivity;
import cn.com.jalrilia.chinesemedicine.activity.UtilActivity;
import cn.com.jalrilia.chinesemedicine.activity.ZiPingActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The Mine tab, settings and logout (with the agreement from there), the toolbox and its scales. */
public class MineSettingsTest extends AppTestBase {

    /**
     * Sends a form POST with the current StdpApplication.TOKEN as a bearer token and closes the
     * response unread, so the caller never sees the outcome; here it only sets up server state
     * before the app reloads.
     */
    private static void post(String url, FormBody form) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + StdpApplication.TOKEN)
                .post(form).build()).execute().close();
    }

    /**
     * later() runs between finding the list and asking for the holder, so the lookup sees the list
     * after that work; a position with no bound holder gives null, and reading itemView then
     * throws a NullPointerException.
     */
    private static View row(Activity activity, int id, int pos) {
        RecyclerView list = activity.findViewById(id);
        later();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Every test here reaches the Mine tab this way: the main screen from HomeTest.main(),
     * switched to the POS_MINE tab.
     */
    private static MainActivity mine() {
        MainActivity main = HomeTest.main();
        HomeTest.tab(main, MainActivity.POS_MINE);
        return main;
    }

    @Test
    public void mineTabShowsTheDoctorFromTheServer() throws Exception {
        loginAs("13800000001");
        // The team is created before the second login so that the teams count that login returns
        // already includes it.
        post(Api.HOST_Api + "/team", new FormBody.Builder().add("name", "心内科组").build());
        int teams = loginAs("13800000001").getTeams_count();
        View root = mine().getWindow().getDecorView();
        waitFor(() -> "李明".equals(text(root, R.id.mine_tv_name)));
        assertEquals("| 主任医师", text(root, R.id.mine_tv_title));
        assertEquals("杭州市中医院", text(root, R.id.mine_tv_hospital));
        // The header shows that same count in brackets, e.g. 2 teams gives "(2)".
        assertEquals("(" + teams + ")", text(root, R.id.mine_tv_team_count));
        assertEquals(View.VISIBLE, root.findViewById(R.id.mine_tv_auth).getVisibility());

        // A verified doctor with no avatar is shown by name.
        JsonObject zhou = server.rowsOf("doctors").stream().filter(d -> d.get("id").getAsInt() == 3).findFirst().get();
        // The doctor row with id 3 is edited in the server's stored rows directly; its avatar is
        // kept so the finally block can restore it for the tests that run after this one.
        JsonElement avatar = zhou.get("avatar");
        zhou.add("avatar", JsonNull.INSTANCE);
        try {
            loginAs("13800000003");
            View noAvatar = mine().getWindow().getDecorView();
            waitFor(() -> "周杰".equals(text(noAvatar, R.id.mine_tv_name)));
        } finally {
            zhou.add("avatar", avatar);
        }

        // A doctor not verified is asked to verify; once the authentication is under review, "refresh_user" says so.
        loginAs(LoginTest.newPhone());
        View other = mine().getWindow().getDecorView();
        // A fresh phone gives a doctor with no verification: the name line carries a prompt after
        // a line break and the badge is gone.
        waitFor(() -> "用户名\n点击认证您的医生信息".equals(text(other, R.id.mine_tv_name)));
        assertEquals("认证后开启全部功能", text(other, R.id.mine_tv_hospital));
        assertEquals(View.GONE, other.findViewById(R.id.mine_tv_auth).getVisibility());
        post(Api.POST_AUTHENTICATION, new FormBody.Builder().add("name", "赵六").add("title", "主治医师")
                .add("hospital", "宁波市中医院").add("province", "1").add("city", "2").build());
        // Posting the "refresh_user" string on the default EventBus is what makes the tab fetch
        // the user again after the authentication POST; only then is the pending-review text
        // awaited.
        EventBus.getDefault().post("refresh_user");
        waitFor(() -> "赵六\n正在认证您的医生信息".equals(text(other, R.id.mine_tv_name)));
    }

    @Test
    public void settingsRowsAndLogout() throws Exception {
        loginAs("13800000001");
        Glide.tearDown(); // a fresh process: Glide's cache is the one of this test's app
        // A 4096-byte file in Glide's photo cache directory gives the clear-cache row a size in KB
        // to show before clearing and "0B" after it.
        File cache = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(new File(cache, "cached.0"))) {
            out.write(new byte[4096]);
        }
        MainActivity main = mine();
        click(main, R.id.mine_tv_setting);
        SettingActivity setting = (SettingActivity) follow(main);

        // Row 0 is the user agreement; its page must carry that title both in the toolbar and as a
        // heading in the loaded HTML.
        row(setting, R.id.setting_rv_list, 0).performClick();
        idle();
        Activity web = follow(setting);
        assertEquals("用户协议", text(web.getWindow().getDecorView(), R.id.toolbar_title_tv));
        assertTrue(HomeTest.page(web).contains("<h3>用户协议</h3>"));

        // Row 1 shows the version and, when tapped, reports through a toast that no newer version
        // exists.
        assertEquals("v1.0.1", text(row(setting, R.id.setting_rv_list, 1), R.id.item_setting_tv_value));
        row(setting, R.id.setting_rv_list, 1).performClick();
        waitFor(() -> "已是最新版本".equals(toast()));

        View clear = row(setting, R.id.setting_rv_list, 2);
        assertTrue(text(clear, R.id.item_setting_tv_value).endsWith("KB"));
        clear.performClick();
        waitFor(() -> "清除成功".equals(toast()));
        // Row 2 is looked up again after the clear, so the value read comes from the row as bound
        // after clearing.
        assertEquals("0B", text(row(setting, R.id.setting_rv_list, 2), R.id.item_setting_tv_value));

        // Logout has to clear the token, the cached doctor, the phone saved in the "user"
        // preferences and the RongIM connection, finish both settings and main, and start
        // LoginActivity.
        click(setting, R.id.setting_tv_logout);
        assertEquals("", StdpApplication.TOKEN);
        assertNull(StdpApplication.doctorModel);
        assertEquals("", SPUtils.init(RuntimeEnvironment.getApplication(), "user").getString("phone"));
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED,
                RongIM.getInstance().getCurrentConnectionStatus());
        assertTrue(setting.isFinishing() && main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Logged out, the settings screen offers no logout.
        assertEquals(View.GONE, start(SettingActivity.class).findViewById(R.id.setting_tv_logout).getVisibility());
    }

    @Test
    public void toolboxAndScales() throws Exception {
        loginAs("13800000001");
        MainActivity main = mine();
        click(main, R.id.mine_tv_util);
        UtilActivity util = (UtilActivity) follow(main);
        // The record entry only shows a toast; the prescription entry is checked through its
        // intent alone, without starting PrescribeActivity.
        click(util, R.id.util_v_record);
        assertEquals("尚未开放", toast());
        click(util, R.id.util_v_chufang);
        assertEquals(PrescribeActivity.class.getName(), shadowOf(util).getNextStartedActivity().getComponent().getClassName());
        click(util, R.id.util_v_ziping);
        ZiPingActivity ziping = (ZiPingActivity) follow(util);
        // Each pair is the toolbar title of a scale row and the heading its page must contain, in
        // the order of the rows of ziping_rv_content, so row i is checked against scales[i].
        String[][] scales = {{"前列腺", "前列腺量表"}, {"抑郁症", "抑郁症量表"}, {"焦虑症", "焦虑症量表"}, {"失眠与精神衰弱", "失眠症量表"}};
        for (int i = 0; i < scales.length; i++) {
            row(ziping, R.id.ziping_rv_content, i).performClick();
            idle();
            Activity web = follow(ziping);
            assertEquals(scales[i][0], text(web.getWindow().getDecorView(), R.id.toolbar_title_tv));
            assertTrue(HomeTest.page(web).contains("<h3>" + scales[i][1] + "</h3>"));
        }
    }
}
