/*
 * Robolectric tests of the home tab: its entries and the gate in front of them, the server's
 * banners, feedback chat, the interrogation-form template and the statistics tab. The h1000dp
 * qualifier gives a 1000dp-high screen, so more of the home list is laid out at once. The static
 * helpers main, tab, loadedUrl, page and serverLogin are shared with LoginTest. The web view does
 * not fetch pages under Robolectric, so page fetches the loaded URL itself over HTTP to check what
 * the server serves.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import cn.com.jalrilia.chinesemedicine.activity.AddPatientActivity;
import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.activity.ChatActivity;
import cn.com.jalrilia.chinesemedicine.activity.CopyPartyActivity;
import cn.com.jalrilia.chinesemedicine.activity.FollowUpActivity;
import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.QrScanActivity;
import cn.com.jalrilia.chinesemedicine.activity.WebViewActivity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.fragment.main.IndexFragment;
import cn.com.jalrilia.chinesemedicine.widget.alphatabs.AlphaTabsIndicator;
import cn.com.jalrilia.chinesemedicine.widget.banner.MZBannerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The home tab and its gate, feedback, the interrogation-form template, the statistics tab. */
@Config(qualifiers = "h1000dp")
public class HomeTest extends AppTestBase {

    // ---- helpers shared by LoginTest and MineSettingsTest

    static MainActivity main() {
        MainActivity main = start(MainActivity.class);
        later();
        return main;
    }

    /**
     * Taps tab pos of the main indicator; MainActivity.POS_MINE and POS_PATIENT name two of these
     * positions.
     */
    static void tab(MainActivity main, int pos) {
        later();
        ((AlphaTabsIndicator) main.findViewById(R.id.main_tabs)).getTabView(pos).performClick();
        later();
    }

    /**
     * The URL recorded by the web view's shadow for its last load.
     */
    static String loadedUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview_wv_content)).getLastLoadedUrl();
    }

    /** The page the web view loaded, as the server serves it. */
    static String page(Activity web) throws Exception {
        // Fetches the web view's URL with a fresh OkHttp client and reads the whole body as a
        // string.
        return new OkHttpClient().newCall(new Request.Builder().url(loadedUrl(web)).build()).execute().body().string();
    }

    /** Logs the phone in elsewhere: the server then forgets the token the app holds. */
    static String serverLogin(String phone) throws Exception {
        // Asks the server for a code, logs in with the code the test server recorded, and returns
        // the new api_token; the token the app holds is then stale.
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(Api.GET_CODE + "?phone=" + phone).build()).execute().close();
        String body = client.newCall(new Request.Builder().url(Api.POST_LOGIN).post(new FormBody.Builder()
                .add("phone", phone).add("code", server.lastCode(phone)).build()).build()).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data").get("api_token").getAsString();
    }

    /**
     * Finds the IndexFragment among the main activity's fragments and fails the test when there is
     * none.
     */
    private static View index(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof IndexFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no home tab");
    }

    /** Taps entry i of the home list (after its header). */
    private static void entry(MainActivity main, int i) {
        RecyclerView list = index(main).findViewById(R.id.index_rv_list);
        // Adapter position i + 1 skips the header; findViewHolderForAdapterPosition finds only
        // rows that are laid out.
        list.findViewHolderForAdapterPosition(i + 1).itemView.performClick();
        idle();
    }

    private static String started(Activity from) {
        // Each call takes the next started activity off the shadow's queue, so repeated calls see
        // successive starts.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    // ---- tests

    @Test
    public void homeShowsServerBannersAndOpensEntries() throws Exception {
        loginAs("13800000001");
        MainActivity main = main();
        // Entry i maps to targets[i], e.g. i = 2 taps adapter position 3 and expects
        // FollowUpActivity; null skips entry 1, whose web page interrogationFormTemplate checks.
        Class<?>[] targets = {PrescribeActivity.class, null, FollowUpActivity.class, CopyPartyActivity.class};
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                entry(main, i);
                assertEquals(targets[i].getName(), started(main));
            }
        }
        index(main).findViewById(R.id.index_iv_add_patient).performClick();
        assertEquals(AddPatientActivity.class.getName(), started(main));

        MZBannerView banner = index(main).findViewById(R.id.index_banner);
        ViewPager pages = (ViewPager) banner.getChildAt(0);
        // Waits until the banner's pager has an adapter and more than two page views.
        waitFor(() -> pages.getAdapter() != null && pages.getChildCount() > 2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Two banners, only the first with a redirect: of the pages around the current one, only its taps open it.
        int opened = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).performClick();
            idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                opened++;
                Activity web = start(WebViewActivity.class, next);
                assertEquals("问诊单模板", text(web.getWindow().getDecorView(), R.id.toolbar_title_tv));
                assertTrue(page(web).contains("您哪里不舒服？持续多久了？"));
            }
        }
        assertEquals(1, opened);
        assertEquals(3, pages.getChildCount());

        SmartRefreshLayout refresh = index(main).findViewById(R.id.refreshLayout);
        // autoRefresh returns true when a refresh starts; after it ends the banner must still be
        // shown.
        assertTrue(refresh.autoRefresh());
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.VISIBLE, banner.getVisibility());

        index(main).findViewById(R.id.index_iv_all_patient).performClick();
        later();
        // The all-patients button switches the main pager to the patient tab instead of starting
        // an activity.
        assertEquals(MainActivity.POS_PATIENT, ((ViewPager) main.findViewById(R.id.main_vp_content)).getCurrentItem());
    }

    @Test
    public void interrogationFormTemplate() throws Exception {
        loginAs("13800000001");
        MainActivity main = main();
        entry(main, 1);
        WebViewActivity web = (WebViewActivity) follow(main);
        assertEquals("问诊单模板", text(web.getWindow().getDecorView(), R.id.toolbar_title_tv));
        // The template page is loaded by its exact URL.
        assertEquals(Api.HOST + "/questionnaire/preview?category=interrogation&type=universal", loadedUrl(web));
        assertTrue(page(web).contains("<h3>问诊单</h3>"));
    }

    @Test
    public void feedbackOpensTheServiceChat() throws Exception {
        loginAs("13800000001");
        MainActivity main = main();
        index(main).findViewById(R.id.toolbar_right_iv).performClick();
        idle();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // The chat intent is resolved through the package manager to check which activity it
        // reaches; setClass then starts that activity directly.
        assertEquals(ChatActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        Activity activity = start(ChatActivity.class, chat.setClass(main, ChatActivity.class));
        assertEquals("意见反馈", text(activity.getWindow().getDecorView(), R.id.toolbar_title_tv));
        assertEquals(Api.KEFU_ID, chat.getData().getQueryParameter("targetId"));
        assertTrue(chat.getData().getPath().endsWith("customer_service"));

        // the feedback written in the input bar is there again when the chat opens anew
        ChatTest.say(activity, "页面加载太慢");
        Activity again = start(ChatActivity.class, chat);
        assertEquals("页面加载太慢|", ChatTest.shownMessage(again, 0));
    }

    /** The gate on the home entries: logged out, not verified, verified. */
    @Test
    public void gateOnTheEntries() throws Exception {
        // Logged out: entry 0 leads to the login screen and the main screen finishes.
        MainActivity main = main();
        entry(main, 0);
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());

        // A new phone has no verification, so entry 0 shows the verification dialog and its
        // positive button opens AuthActivity.
        loginAs(LoginTest.newPhone());
        main = main();
        entry(main, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("此功能需认证方可使用", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(AuthActivity.class.getName(), started(main));

        // Verified (the entries themselves in homeShowsServerBannersAndOpensEntries): the toolbar's scan opens.
        loginAs("13800000001");
        main = main();
        index(main).findViewById(R.id.toolbar_left_iv).performClick();
        assertEquals(QrScanActivity.class.getName(), started(main));
        // The scan starts without a new dialog: the latest dialog is still the one from the
        // unverified case, and the main screen stays open.
        assertTrue(!main.isFinishing() && ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void statisticsTilesAnswerWithTheirToast() {
        // No login is needed; tab 2 holds the statistics tiles.
        MainActivity main = main();
        tab(main, 2);
        for (int id : new int[]{R.id.statistics_iv_record, R.id.statistics_iv_disease, R.id.statistics_iv_good,
                R.id.statistics_iv_prescribe}) {
            // Resetting before each click makes toast() report this tile's message.
            ShadowToast.reset();
            click(main, id);
            assertEquals("攻城狮正在努力开发中", toast());
        }
    }
}
