/*
 * Runs the launch screen with permissions granted, waits until it finishes itself, checks that it
 * handed over to MainActivity, and then starts that screen. The first test checks that the
 * province table was filled and no token was set. The second logs in, then clears the cached
 * doctor and the chat connection, so its checks pass only if the launch screen reloads the doctor
 * and reconnects chat itself.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.SplashActivity;
import cn.com.jalrilia.chinesemedicine.base.DatabaseManager;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.model.city.ProviceModel;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/** The launcher fills the city table, counts down and opens the main screen; with a stored token it loads the doctor first. */
public class StartTest extends AppTestBase {

    /**
     * Grants these four permissions on the application's shadow, so the splash's checks for them
     * succeed without a prompt.
     */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.CALL_PHONE", "android.permission.RECORD_AUDIO");
    }

    static Activity runSplash() throws Exception {
        grantPermissions();
        SplashActivity splash = start(SplashActivity.class);
        // The splash counts down before moving on, so the test waits for it to finish rather than
        // reading the next intent at once.
        waitFor(() -> splash.isFinishing());
        // The next intent is recorded on whichever context started it, so the application's shadow
        // is checked first and then the splash's; if neither has one, the line below fails with a
        // NullPointerException.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Starts MainActivity with the very intent the splash sent, so any extras it put there
        // reach the screen.
        return start(MainActivity.class, next);
    }

    @Test
    public void startsLoggedOutAndFillsCities() throws Exception {
        runSplash();
        assertTrue(DatabaseManager.getLiteOrm().queryCount(ProviceModel.class) > 0);
        assertEquals("", StdpApplication.TOKEN);
    }

    @Test
    public void storedTokenLoadsDoctorAndConnectsChat() throws Exception {
        String token = loginAs("13800000001").getRong_token();
        // Nulling the doctor and logging out of RongIM undoes what loginAs left behind, so the
        // asserts below can only come from the splash's own loading.
        StdpApplication.doctorModel = null;
        RongIM.getInstance().logout();
        runSplash();
        assertEquals("13800000001", StdpApplication.doctorModel.getPhone());
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
                RongIM.getInstance().getCurrentConnectionStatus());
    }
}
