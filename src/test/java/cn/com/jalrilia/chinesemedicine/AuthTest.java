/*
 * Drives the doctor authentication form end to end against the replacement server. It fills the
 * form through its dialogs, city popup and title list, answers the picker with certificate photos,
 * and sets the avatar through pick and crop. After submitting, it checks both the screens and what
 * the server stored. Each test logs in first, as a new phone number or a seeded doctor, and get
 * reads the records back with the token that loginAs left.
 */
package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jay.daguerre.Daguerre;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrewImageActivity;
import cn.com.jalrilia.chinesemedicine.activity.SplashActivity;
import cn.com.jalrilia.chinesemedicine.base.DatabaseManager;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.model.city.ProviceModel;
import cn.com.jalrilia.chinesemedicine.widget.pickerview.WheelPicker;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Doctor authentication and avatar, my authentication. */
public class AuthTest extends AppTestBase {

    /**
     * Counts logins across the tests of this class. Example: the first increment gives
     * 13916000001, a number with no authentication on the server yet.
     */
    private static int phones;

    /** The city table as SplashActivity fills it at start. */
    static void fillCities() {
        // The region wheels read their provinces from this table, so it is filled only while it is
        // missing or empty.
        if (DatabaseManager.getLiteOrm() == null || DatabaseManager.getLiteOrm().queryCount(ProviceModel.class) <= 0) {
            start(SplashActivity.class);
        }
    }

    static File image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // The external cache folder may not exist yet.
        file.getParentFile().mkdirs();
        // An all-black 16x16 RGB image, enough for the app to decode and upload.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static JsonObject get(String path) throws Exception {
        // Synchronous, using the token the current login put in StdpApplication.TOKEN.
        String body = new OkHttpClient().newCall(new Request.Builder().url(Api.HOST_Api + path)
                .header("Authorization", "Bearer " + StdpApplication.TOKEN).build()).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class);
    }

    private static void input(String value) {
        // The latest dialog is the one the last click opened; the form uses this input layout for
        // both name and hospital.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_team_name_et_value)).setText(value);
        dialog.findViewById(R.id.dialog_input_team_name_tv_confirm).performClick();
        idle();
    }

    private static void confirmCity() {
        // Confirms whatever region the wheels show, which is their starting one unless they were
        // scrolled.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_city_confirm).performClick();
        idle();
    }

    private static void pickTitle(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The index is into the title array, so pickTitle(2) submits getTitles()[2].
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static RecyclerView photos(Activity a) {
        return a.findViewById(R.id.auth_gv_photos);
    }

    private static long photoCount(Activity a) {
        return ((cn.com.jalrilia.chinesemedicine.adapter.RecordImageAdapter) photos(a).getAdapter()).getData().stream()
                .filter(m -> !m.getSmall_url().isEmpty()).count();
    }

    /** Taps the add cell and answers the picker with the given images. */
    private static void addPhotos(Activity a, File... files) throws Exception {
        long before = photoCount(a);
        RecyclerView rv = photos(a);
        // The add cell is the last child of the list.
        rv.getChildAt(rv.getChildCount() - 1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker allows only the free slots out of six: 6 with no photos yet, 5 after one from
        // the server.
        assertEquals(6 - before, pick.getIntExtra(Daguerre.EXTRA_MAX_SELECTABLE, 0));
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Daguerre.EXTRA_RESULT_SELECTION, paths));
        // The app adds picked images asynchronously, so the count is polled.
        waitFor(() -> photoCount(a) == before + files.length);
    }

    private static void fillForm(AuthActivity a, String name) {
        click(a, R.id.auth_tv_name);
        input(name);
        click(a, R.id.auth_ml_location);
        confirmCity();
        click(a, R.id.auth_ml_hospital);
        input("杭州市中医院");
        click(a, R.id.auth_ml_title);
        pickTitle(2);
    }

    @Test
    public void submitsAuthenticationAndMineTabShowsReview() throws Exception {
        fillCities();
        loginAs("13916" + String.format("%06d", ++phones));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((ViewGroup) main.get().findViewById(R.id.main_tabs)).getChildAt(MainActivity.POS_MINE).performClick();
        later();
        // A doctor with no authentication sees this prompt in the name line.
        waitFor(() -> text(main.get().getWindow().getDecorView(), R.id.mine_tv_name).contains("点击认证您的医生信息"));
        click(main.get(), R.id.mine_tv_name);
        // Paused as the system would pause it when another activity opens, so main.resume() later
        // goes through the resume path that reloads the tab.
        main.pause();
        AuthActivity auth = (AuthActivity) follow(main.get());
        assertEquals("", text(auth.getWindow().getDecorView(), R.id.auth_tv_name));

        fillForm(auth, "张三丰");
        addPhotos(auth, image("cert1.png"), image("cert2.png"));
        // Child 1 is the second certificate, so the preview gets both images and opens at position
        // 1.
        photos(auth).getChildAt(1).performClick();
        Intent preview = shadowOf(auth).getNextStartedActivity();
        assertEquals(PrewImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) preview.getSerializableExtra("image")).size());
        assertEquals(1, preview.getIntExtra("position", 0));
        PrewImageActivity prew = start(PrewImageActivity.class, preview);
        assertEquals(2, ((android.support.v4.view.ViewPager) prew.findViewById(R.id.preview_vp)).getAdapter().getCount());
        prew.finish();

        // the avatar: picked, cropped by the system, uploaded at once
        click(auth, R.id.auth_iv_head);
        Intent pick = shadowOf(auth).getNextStartedActivityForResult().intent;
        shadowOf(auth).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Daguerre.EXTRA_RESULT_SELECTION, new ArrayList<>(Arrays.asList(image("face.png").getPath()))));
        // A picked avatar goes straight on to the system crop screen.
        Intent crop = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Creates temp.png in the external cache, where the app reads the cropped image once the
        // crop result comes in; nothing else writes it here.
        image("temp.png");
        shadowOf(auth).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The cropped avatar is uploaded at once and doctorModel updated; the server's doctor
        // record must hold the same URL.
        waitFor(() -> StdpApplication.doctorModel.getAvatar().startsWith(Api.HOST + "/uploads/"));
        String avatar = StdpApplication.doctorModel.getAvatar();
        assertEquals(avatar, get("/doctor").getAsJsonObject("data").get("avatar").getAsString());

        click(auth, R.id.auth_tv_confirm);
        // The form finishes only after the server has accepted it.
        waitFor(auth::isFinishing);
        assertEquals("提交成功，请等待审核", toast());
        JsonObject saved = get("/doctor/authentication/info").getAsJsonObject("data");
        assertEquals("张三丰", saved.get("name").getAsString());
        assertEquals("杭州市中医院", saved.get("organization").getAsString());
        assertEquals(getTitles()[2], saved.get("title").getAsString());
        // The region the wheels start on, since fillForm confirms without scrolling.
        assertEquals(110000, saved.get("province").getAsInt());
        assertEquals(110100, saved.get("city").getAsInt());
        // The status the server's record carries right after this submit.
        assertEquals(3, saved.get("status_code").getAsInt());
        JsonArray certs = saved.getAsJsonArray("certificates");
        assertEquals(2, certs.size());
        assertTrue(certs.get(0).getAsString().startsWith(Api.HOST + "/uploads/"));

        // back on the Mine tab: under review; its entry opens the form, now locked
        main.resume();
        // After resuming, the tab shows the name together with the review notice.
        waitFor(() -> text(main.get().getWindow().getDecorView(), R.id.mine_tv_name).contains("张三丰\n正在认证您的医生信息"));
        click(main.get(), R.id.mine_tv_name);
        AuthActivity again = (AuthActivity) follow(main.get());
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.auth_tv_name).equals("张三丰"));
        // While under review, the form opens filled and titled with that state, and confirming
        // only shows the same state as a toast.
        assertEquals("正在认证", text(again.getWindow().getDecorView(), R.id.toolbar_title_tv));
        click(again, R.id.auth_tv_confirm);
        assertEquals("正在认证", toast());
    }

    private static String[] getTitles() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.title);
    }

    @Test
    public void formChecksInCodeOrder() throws Exception {
        fillCities();
        loginAs("13916" + String.format("%06d", ++phones));
        AuthActivity a = start(AuthActivity.class);
        // Each confirm shows only the first check that fails, so the fields are fixed one at a
        // time in the order the checks run.
        click(a, R.id.auth_tv_confirm);
        assertEquals("请输入姓名", toast());
        click(a, R.id.auth_tv_name);
        // A digit breaks the letters-or-Chinese rule; "Zhang三" mixes letters and Chinese and
        // passes.
        input("张3");
        click(a, R.id.auth_tv_confirm);
        assertEquals("姓名只能为汉字或字母", toast());
        click(a, R.id.auth_tv_name);
        input("Zhang三");
        // A province with no cities, scrolled to at the end of the wheel: confirm picks no region.
        DatabaseManager.getInstance().insertAll(new Gson().<ArrayList<ProviceModel>>fromJson(
                "[{\"id\":990000,\"name\":\"无城市省\",\"level\":1}]", new TypeToken<ArrayList<ProviceModel>>() {
                }.getType()));
        // The popup now lists the inserted province along with the filled table.
        click(a, R.id.auth_ml_location);
        WheelPicker wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_city_province);
        long t = SystemClock.uptimeMillis();
        // A long upward drag flings the province wheel towards its last entry.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, -100000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 0, -100000, 0));
        // Ten seconds of looper time let the fling run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Each computeScroll applies the scroller's current position, so the wheel rests on its
        // last province before confirming.
        wheel.computeScroll();
        wheel.computeScroll();
        confirmCity();
        click(a, R.id.auth_tv_confirm);
        assertEquals("请选择所在地区", toast());
        click(a, R.id.auth_ml_location);
        // Confirming again picks a region that has a city, so the next check fails on the hospital
        // instead.
        confirmCity();
        click(a, R.id.auth_tv_confirm);
        assertEquals("请输入医疗机构", toast());
        click(a, R.id.auth_ml_hospital);
        input("市医院");
        click(a, R.id.auth_tv_confirm);
        assertEquals("请选择职称", toast());
        click(a, R.id.auth_ml_title);
        pickTitle(0);
        click(a, R.id.auth_tv_confirm);
        assertEquals("请上传资格证书照片", toast());
        // Nothing was sent: the server still has no authentication for this doctor and answers
        // with code 40400.
        assertEquals(40400, get("/doctor/authentication/info").get("code").getAsInt());
    }

    /** Doctor 4 of the seed was turned down: the form comes back filled, and its certificate is sent as it is. */
    @Test
    public void photosOnServerAreNotUploadedAgain() throws Exception {
        fillCities();
        loginAs("13800000004");
        JsonObject before = get("/doctor/authentication/info").getAsJsonObject("data");
        String old = before.getAsJsonArray("certificates").get(0).getAsString();
        AuthActivity a = start(AuthActivity.class);
        // The saved form loads asynchronously; its single certificate shows up as one photo.
        waitFor(() -> photoCount(a) == 1);
        assertEquals("广东省-深圳市", ((cn.com.jalrilia.chinesemedicine.widget.MenuLayout) a.findViewById(R.id.auth_ml_location)).getValue());
        assertEquals(1, photoCount(a));
        // With one photo already from the server, the picker allows five more.
        addPhotos(a, image("cert3.png"));
        click(a, R.id.auth_ml_location);
        // The wheels open on the saved region, so confirming keeps it, as the 440300 check below
        // shows.
        confirmCity();
        click(a, R.id.auth_tv_confirm);
        waitFor(a::isFinishing);
        JsonObject after = get("/doctor/authentication/info").getAsJsonObject("data");
        // Same id, so the record was updated and not added.
        assertEquals(before.get("id"), after.get("id"));
        assertEquals(440300, after.get("city").getAsInt());
        JsonArray certs = after.getAsJsonArray("certificates");
        // The certificate already on the server keeps its URL; only the new local file is
        // uploaded.
        assertEquals(old, certs.get(0).getAsString());
        assertTrue(certs.get(1).getAsString().startsWith(Api.HOST + "/uploads/"));
    }

    @Test
    public void myAuthenticationShowsServerDataAndPreviews() throws Exception {
        fillCities();
        // Seeded doctor 1 already has a stored authentication.
        loginAs("13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((ViewGroup) main.get().findViewById(R.id.main_tabs)).getChildAt(MainActivity.POS_MINE).performClick();
        // Runs the delayed load of the Mine tab.
        later();
        click(main.get(), R.id.mine_tv_auth);
        MyInfoActivity info = (MyInfoActivity) follow(main.get());
        android.view.View root = info.getWindow().getDecorView();
        // The fields fill once the server's data arrives.
        waitFor(() -> text(root, R.id.my_info_tv_name).equals("李明"));
        assertEquals("主任医师", text(root, R.id.my_info_tv_title));
        assertEquals("杭州市中医院", text(root, R.id.my_info_tv_hospital));
        assertEquals("浙江省-杭州市", text(root, R.id.my_info_tv_location));
        ((RecyclerView) info.findViewById(R.id.my_info_rv_photos)).getChildAt(0).performClick();
        Intent preview = shadowOf(info).getNextStartedActivity();
        assertEquals(PrewImageActivity.class.getName(), preview.getComponent().getClassName());
        ImageUIModel cert = (ImageUIModel) ((ArrayList<?>) preview.getSerializableExtra("image")).get(0);
        assertEquals(Api.HOST + "/images/certificate1.png", cert.getOriginal_url());
    }
}
