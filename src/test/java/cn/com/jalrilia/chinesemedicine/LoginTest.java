/*
 * Robolectric tests of logging in with an SMS code against the test server, the login screen's
 * other controls and agreement link, and the replies that StdpObservable maps: 40100 logs the user
 * out, 40400 counts as empty data. newPhone hands each test a phone number the server has not
 * seen. Results are read from the "user" preferences, from StdpApplication's TOKEN and
 * doctorModel, and from the RongIM connection status.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.WebViewActivity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.exception.StdpException;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/** Logging in with an SMS code, the agreement from the login screen, and StdpObservable's 40100 and 40400 branches. */
public class LoginTest extends AppTestBase {

    /**
     * Counter behind newPhone; it only grows, so numbers stay distinct across calls in one run.
     */
    private static int next = 100;

    static String newPhone() {
        // "137100" plus 10000 + next gives eleven digits, e.g. next = 100 gives "13710010100" and
        // next becomes 101.
        return "137100" + (10000 + next++);
    }

    /**
     * The "user" preferences, where the login stores the phone and api token.
     */
    private static SPUtils user() {
        return SPUtils.init(RuntimeEnvironment.getApplication(), "user");
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The Mine tab's "点击登录" opens the login screen. */
    private static LoginActivity openLogin() {
        MainActivity main = start(MainActivity.class);
        HomeTest.tab(main, MainActivity.POS_MINE);
        click(main, R.id.mine_tv_name);
        // The main screen finishes as it opens the login screen, which follow then picks up.
        assertTrue(main.isFinishing());
        return (LoginActivity) follow(main);
    }

    private static void enter(Activity login, String phone, String code) {
        ((EditText) login.findViewById(R.id.login_et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_et_code)).setText(code);
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        String phone = newPhone();
        LoginActivity login = openLogin();
        enter(login, phone, "");
        click(login, R.id.login_btn_send);
        waitFor(() -> "验证码已发送".equals(toast()));
        TextView send = login.findViewById(R.id.login_btn_send);
        // After sending, the button shows "获取验证码", a newline and a countdown such as "59s", and
        // cannot be clicked.
        waitFor(() -> send.getText().toString().matches("获取验证码\n\\d+s"));
        assertFalse(send.isClickable());

        // The code the test server recorded for this phone.
        enter(login, phone, server.lastCode(phone));
        click(login, R.id.login_btn_login);
        waitFor(login::isFinishing);
        assertEquals(phone, user().getString("phone"));
        assertEquals(StdpApplication.TOKEN, user().getApiToken());
        assertEquals(phone, StdpApplication.doctorModel.getPhone());
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
                RongIM.getInstance().getCurrentConnectionStatus());
        assertTrue(login.isFinishing());
        MainActivity main = (MainActivity) follow(login);
        HomeTest.tab(main, MainActivity.POS_MINE);
        waitFor(() -> "用户名\n点击认证您的医生信息".equals(text(main.getWindow().getDecorView(), R.id.mine_tv_name)));
    }

    @Test
    public void loginChecksAnswerWithTheirMessages() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Each case holds a phone, a code and the expected message: "1380000" is too short,
        // "23800000001" has eleven digits but starts with 2, and "12a4" is not digits.
        String[][] cases = {{"", "", str(R.string.phone_empty)}, {"1380000", "", str(R.string.phone_error)},
                {"23800000001", "", str(R.string.phone_error)}, {"13800000001", "12a4", str(R.string.code_error)}};
        for (String[] c : cases) {
            enter(login, c[0], c[1]);
            click(login, R.id.login_btn_login);
            assertEquals(c[2], toast());
            // The send button checks the phone the same way, so it is also tried for the cases
            // with an empty code.
            if (c[1].isEmpty()) {
                click(login, R.id.login_btn_send);
                assertEquals(c[2], toast());
            }
        }
        // A code the server did not send: its non-10000 reply reaches the screen as the server's message.
        String phone = newPhone();
        enter(login, phone, "");
        click(login, R.id.login_btn_send);
        waitFor(() -> server.lastCode(phone) != null);
        String code = server.lastCode(phone);
        // The last digit is replaced so the code always differs, e.g. "4831" becomes "4832" and
        // "4835" becomes "4831".
        String wrong = code.substring(0, code.length() - 1) + (code.endsWith("1") ? "2" : "1");
        enter(login, phone, wrong);
        click(login, R.id.login_btn_login);
        waitFor(() -> "验证码错误".equals(toast()));
        assertEquals("", StdpApplication.TOKEN);
        // A reply typed with no data is checked the same way.
        HttpParams params = new HttpParams();
        params.put("phone", phone);
        params.put("code", wrong);
        // The same login request is made directly through ServerApi; the TestObserver must end
        // with an StdpException carrying the server's message.
        ServerApi.postData(new TypeToken<StdpResponse<Void>>() {
        }, Api.POST_LOGIN, params).test().assertError(e -> e instanceof StdpException && "验证码错误".equals(e.getMessage()));
    }

    @Test
    public void otherControlsOfTheLoginScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Skipping the login opens the main screen and finishes the login screen.
        click(login, R.id.login_tv_no_login);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        login = start(LoginActivity.class);
        login.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // "收不到验证码": the service number, called once the system grants CALL_PHONE.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(login, R.id.login_tv_no_code);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("拨打客服电话400-0000000", dialog.getContentView().getText().toString());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
            login.onRequestPermissionsResult(1, asked, new int[]{result});
            idle();
        }
        // The message comes from the denied round; the call intent comes from the granted one.
        assertEquals("请在设置中打开允许播打电话权限", toast());
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    @Test
    public void agreementFromTheLoginScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        TextView xieyi = login.findViewById(R.id.login_tv_xieyi);
        Spanned span = (Spanned) xieyi.getText();
        // The agreement link is a ClickableSpan inside the text, so its onClick is called directly
        // with the view.
        span.getSpans(0, span.length(), ClickableSpan.class)[0].onClick(xieyi);
        idle();
        WebViewActivity web = (WebViewActivity) follow(login);
        assertEquals("用户协议", text(web.getWindow().getDecorView(), R.id.toolbar_title_tv));
        assertEquals(Api.USER_AGREEMENT, HomeTest.loadedUrl(web));
        assertTrue(HomeTest.page(web).contains("本应用供执业医师管理患者、病历与处方使用"));
    }

    /** A token the server no longer knows (the doctor logged in on another phone) logs the user out to the login screen. */
    @Test
    public void unknownTokenLogsOut() throws Exception {
        String phone = newPhone();
        loginAs(phone);
        user().put("phone", phone);
        String stale = StdpApplication.TOKEN;
        // Logging in again on the server leaves the app's saved token stale, as the next assertion
        // checks.
        HomeTest.serverLogin(phone);
        assertEquals(stale, user().getApiToken());

        MainActivity main = start(MainActivity.class);
        // Opening the Mine tab makes a request with the stale token, whose reply logs the user
        // out.
        HomeTest.tab(main, MainActivity.POS_MINE);
        waitFor(main::isFinishing);
        assertEquals("您的账号已在其他手机登录, 请重新登录", toast());
        assertEquals("", StdpApplication.TOKEN);
        assertNull(StdpApplication.doctorModel);
        // The logout clears the saved token, the in-memory token and doctor, and disconnects
        // RongIM.
        assertEquals("", user().getApiToken());
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED,
                RongIM.getInstance().getCurrentConnectionStatus());
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        // The saved phone is filled back in.
        assertEquals(phone, text(login.getWindow().getDecorView(), R.id.login_et_phone));
    }

    /** 40400 is empty data: a doctor with no authentication yet gets an empty form and no message. */
    @Test
    public void notFoundIsEmptyData() throws Exception {
        // A new phone has no authentication data, which the server answers with 40400.
        loginAs(newPhone());
        MainActivity main = start(MainActivity.class);
        HomeTest.tab(main, MainActivity.POS_MINE);
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.mine_tv_name).contains("点击认证"));
        click(main, R.id.mine_tv_name);
        AuthActivity auth = (AuthActivity) follow(main);
        settle();
        // The loading dialog is closed, the form stays empty and no toast is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(auth.getWindow().getDecorView(), R.id.auth_tv_name));
        assertNull(toast());
    }
}
