/*
 * Sets up every test in three stages. Once per class, the server is running and HTTPS goes through
 * it. Before each test, the schedulers, the OkGo client and the login state are reset. After each
 * test, the activities created leave the event bus. Helpers then act as the user and the system
 * would: loginAs sets up the token and doctor, start and follow open activities, click and idle
 * run listeners and posted work, and waitFor or settle poll until asynchronous results are in.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.stubserver.StubServer;
import com.lzy.okgo.OkGo;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs the app under Robolectric against the replacement server, reached through the JVM's proxy setting.
 * Requests run at once on the thread that subscribes (the test thread); results sent to the main thread arrive when idle() runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server serves every test class in the JVM; startServer creates it only while
     * it is null.
     */
    protected static StubServer server;
    /**
     * Filled by the lifecycle callback registered in resetApp and read by cleanUp.
     */
    private final List<Activity> created = new java.util.ArrayList<>();

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            // Port 0 leaves the choice of a free port to the server; port() reports the real one.
            server = StubServer.start(0);
            // The JVM's default trust store becomes the server's PKCS12 store, so HTTPS
            // connections to it pass the certificate check.
            System.setProperty("javax.net.ssl.trustStore", StubServer.trustStore());
            System.setProperty("javax.net.ssl.trustStorePassword", "stub");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // Clients that use the default ProxySelector, including the plain OkHttpClients in these
        // tests, send HTTPS through the server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @Before
    public void resetApp() {
        // Any io() scheduler becomes trampoline for this test; cleanUp puts the real one back.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Calls the app enqueues run at once on the calling thread too.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().dispatcher(new Dispatcher(new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                // Because an enqueued call completes inside enqueue, the dispatcher's running and
                // queued counts are back at zero when settle reads them.
                command.run();
            }

            @Override
            public void shutdown() {
            }

            @Override
            public List<Runnable> shutdownNow() {
                // Nothing is ever queued here, so there is nothing to hand back.
                return null;
            }

            @Override
            public boolean isShutdown() {
                return false;
            }

            @Override
            public boolean isTerminated() {
                return false;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return false;
            }
        })).build());
        // This static login state would otherwise carry over from the previous test.
        StdpApplication.TOKEN = "";
        StdpApplication.doctorModel = null;
        // Registered on this test's Application; every activity created from here on is recorded.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, android.os.Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Activities are not destroyed here, so they would stay on the (static) event bus for the next test. */
    @After
    public void cleanUp() throws Exception {
        RxJavaPlugins.reset();
        // The same method also runs before each test as a @Before method.
        forgetFileProviderRoots();
        for (Activity a : created) {
            // Only activities still subscribed are removed from the bus.
            if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(a)) {
                org.greenrobot.eventbus.EventBus.getDefault().unregister(a);
            }
        }
    }

    /** FileProvider keeps the roots of the first app it served; each test has its own app folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static cache by reflection; if the field had another name,
        // getDeclaredField would throw NoSuchFieldException and every test would fail.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Logs in through the server as the app does, and keeps what the app keeps. */
    protected DoctorModel loginAs(String phone) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The code is requested first, so the server has one to hand back through lastCode.
        client.newCall(new Request.Builder().url(Api.HOST + "/phone/code/send?phone=" + phone).build()).execute().close();
        // A plain OkHttpClient with execute, so the login completes here, outside the app's OkGo
        // client.
        String body = client.newCall(new Request.Builder().url(Api.HOST_Api + "/login/phone")
                .post(new FormBody.Builder().add("phone", phone).add("code", server.lastCode(phone)).build()).build())
                .execute().body().string();
        // Expects data.api_token in the body; a missing field throws and fails the test.
        String token = new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data").get("api_token").getAsString();
        // Stored under the preferences file and key the app reads, so screens started later find
        // the login.
        SPUtils.init(RuntimeEnvironment.getApplication(), "user").put("api_token", token);
        StdpApplication.TOKEN = token;
        String doctor = client.newCall(new Request.Builder().url(Api.GET_DOCTOR)
                .header("Authorization", "Bearer " + token).build()).execute().body().string();
        // The data object of the reply is mapped directly onto DoctorModel.
        DoctorModel model = new Gson().fromJson(new Gson().fromJson(doctor, JsonObject.class).get("data"), DoctorModel.class);
        StdpApplication.doctorModel = model;
        // The callbacks are empty; the test does not wait for the connection result.
        RongIM.connect(model.getRong_token(), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        // Runs main-thread work posted so far, such as the connection's callbacks.
        idle();
        return model;
    }

    protected static void idle() {
        // Runs only tasks that are already due; delayed ones wait for later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app posts with a delay (BaseStdpFragment loads a tab 100 ms after it shows). */
    protected static void later() {
        // Moves the main looper's clock forward one second and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until no request of the app is under way and nothing is left to run. */
    protected static void settle() {
        Dispatcher d = OkGo.getInstance().getOkHttpClient().dispatcher();
        try {
            // All three must hold in the same pass; a call still running could post more work.
            waitFor(() -> d.runningCallsCount() == 0 && d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        } catch (Exception e) {
            // Turns waitFor's checked exception into an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall-clock time; the looper's clock does not move here.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check runs what other threads posted, so results sent to the main
            // thread count.
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Gives other threads time to progress between polls.
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> clazz, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> clazz) {
        return start(clazz, new Intent(RuntimeEnvironment.getApplication(), clazz));
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Activities started through the Application context are recorded there instead.
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        try {
            // getNextStartedActivity consumes the intent, so each call moves on to the next one;
            // with no started intent, or one without a component, this throws
            // NullPointerException.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        // performClick runs the listener at once; idle then runs what the listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException when the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
