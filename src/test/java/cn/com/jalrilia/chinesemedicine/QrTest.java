/*
 * Exercises the QR flows: image files are placed in the app cache as album photos and handed to
 * the scanner as the answer to a gallery pick. The scanner decodes them, and the tests follow
 * whatever screen it opens. Images come either from the server's QR endpoints or are drawn here
 * with ZXing on a white bitmap. Codes the app displays are decoded back with ZXing to compare
 * their text. Native graphics mode gives the bitmaps real pixels for encoding and decoding, and
 * the team helpers come from TeamTest.
 */
package cn.com.jalrilia.chinesemedicine;

import static cn.com.jalrilia.chinesemedicine.TeamTest.members;
import static cn.com.jalrilia.chinesemedicine.TeamTest.newTeam;
import static cn.com.jalrilia.chinesemedicine.TeamTest.next;
import static cn.com.jalrilia.chinesemedicine.TeamTest.row;
import static cn.com.jalrilia.chinesemedicine.TeamTest.tab;
import static cn.com.jalrilia.chinesemedicine.TeamTest.shown;
import static cn.com.jalrilia.chinesemedicine.TeamTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import cn.com.jalrilia.chinesemedicine.activity.DoctorInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyTeamActivity;
import cn.com.jalrilia.chinesemedicine.activity.QrCodeActivity;
import cn.com.jalrilia.chinesemedicine.activity.QrScanActivity;
import cn.com.jalrilia.chinesemedicine.activity.TeamScanResultActivity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.fragment.main.IndexFragment;
import cn.com.jalrilia.chinesemedicine.fragment.main.MineFragment;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Scanning a QR code from the album, adding a doctor to one of my teams, my QR codes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest extends AppTestBase {

    /** An album photo with the given PNG. */
    static File album(byte[] png) throws Exception {
        // The file name is fixed, so each call overwrites the previous album photo; one test can
        // pick several images in a row.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        java.nio.file.Files.write(file.toPath(), png);
        return file;
    }

    /** One of the QR code images the server makes. */
    static byte[] served(String path) throws Exception {
        // A plain GET on the server host plus the path, returning the raw image bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(Api.HOST + path).build()).execute().body().bytes();
    }

    /** A white photo, with a QR code of the content when one is given. */
    static byte[] photo(String content) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Without content, an empty 300-by-300 matrix leaves the photo all white. With content,
        // the encoder's matrix has the bitmap's size, so each set module maps to one pixel.
        BitMatrix m = content == null ? new BitMatrix(300) : new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                if (m.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the black modules survive exactly; the quality argument does not
        // affect PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static QrScanActivity openScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity main = start(MainActivity.class);
        // The scanner is reached from the left toolbar icon of the home tab, and follow returns
        // the activity that the main screen started.
        tab(main, IndexFragment.class).getView().findViewById(R.id.toolbar_left_iv).performClick();
        idle();
        return (QrScanActivity) follow(main);
    }

    /** Picks the image from the album as the gallery answers ACTION_PICK, and waits for the decoding thread's answer. */
    static void pick(QrScanActivity scan, File image) throws Exception {
        click(scan, R.id.scan_tv_local);
        Intent pick = shadowOf(scan).getNextStartedActivity();
        // The scanner must ask for an image with ACTION_PICK, which is what the faked gallery
        // answers.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://gallery.example/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][]{{image.getPath()}});
        // The content URI only has to match the one registered here. Its cursor returns one row
        // whose "_data" column holds the file path, so the scanner resolves the URI to that file.
        shadowOf(scan.getContentResolver()).setCursor(uri, cursor);
        // Threads are snapshotted before the result is delivered. Any new thread with the default
        // "Thread-" name counts as the decoder, and each one is joined for up to 10 s.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        }
        // Idling then runs on the main thread whatever the decoder posted, such as a toast or the
        // start of the next screen.
        idle();
    }

    static String decode(ImageView view) throws Exception {
        Drawable d = view.getDrawable();
        // The view may hold a rounded drawable or a plain bitmap drawable; either way the unscaled
        // source bitmap is decoded.
        Bitmap bitmap = d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap() : ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing's reader throws when it finds no code, which fails the test instead of returning
        // an empty text.
        return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void scanDoctorCodeAndAddHimToMyTeam() throws Exception {
        loginAs("13800000001");
        String name = unique("队");
        int team = newTeam(name);
        for (int i = 0; i < 8; i++) {
            // Eight more teams make the list longer than the 150-pixel viewport used below, so the
            // dialog has to recycle rows.
            newTeam(unique("队"));
        }
        QrScanActivity scan = openScanner();
        pick(scan, album(served("/qrcode/doctor/3.png")));
        Activity doctor = next(scan);
        // The scanned doctor code leads to the doctor screen with the id taken from the code.
        assertEquals("3", doctor.getIntent().getStringExtra("doctor_id"));
        assertEquals("周杰", shown(doctor, R.id.doctor_info_tv_name));
        assertEquals("副主任医师", shown(doctor, R.id.doctor_info_tv_title));

        click(doctor, R.id.doctor_info_tv_team);
        Dialog select = ShadowDialog.getLatestDialog();
        RecyclerView list = select.findViewById(R.id.dialog_select_team_rv_list);
        List<GroupModel> teams = ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData();
        // The position is found by comparing with a GroupModel built from the team id alone, then
        // that row's box is ticked.
        row(list, teams.indexOf(new GroupModel(team))).findViewById(R.id.item_dialog_team_cb).performClick();
        // a short list scrolled through: each reused row shows its own team's box
        for (int p = 0; p < teams.size(); p++) {
            list.scrollToPosition(p);
            // After each scroll, an explicit measure and layout at 1080 by 150 binds a holder for
            // position p. So few rows fit that holders are reused, and the assert message names
            // the team being checked.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 150);
            CheckBox box = list.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.item_dialog_team_cb);
            assertEquals(teams.get(p).getName(), p == teams.indexOf(new GroupModel(team)), box.isChecked());
        }
        select.findViewById(R.id.dialog_select_team_tv_confirm).performClick();
        idle();
        assertEquals("添加成功", toast());
        assertEquals(2, members(team));
        assertTrue(doctor.isFinishing());
    }

    @Test
    public void scanTeamCodeAndJoin() throws Exception {
        loginAs("13800000001");
        String name = unique("队");
        int team = newTeam(name);
        // The team is made by one account and scanned by another, so the join is done by someone
        // who is not yet a member.
        loginAs("13800000003");
        QrScanActivity scan = openScanner();
        pick(scan, album(served("/qrcode/team/" + team + ".png")));
        Activity result = next(scan);
        assertTrue(result instanceof TeamScanResultActivity);
        assertEquals(name, shown(result, R.id.team_scan_result_name));
        click(result, R.id.team_scan_result_add_team);
        assertEquals("添加成功", toast());
        assertEquals(2, members(team));
        assertTrue(result.isFinishing());
    }

    @Test
    public void scanOtherImages() throws Exception {
        loginAs("13800000001");
        QrScanActivity scan = openScanner();
        pick(scan, album(photo(null)));
        // A blank photo contains no code at all.
        assertEquals("无效的二维码", toast());
        pick(scan, album(photo("http://other.example/page?type=1&id=3")));
        // A code on another host is refused, and no activity is started.
        assertEquals("不支持打开外部链接", toast());
        assertNull(shadowOf(scan).getNextStartedActivity());
        pick(scan, album(photo(Api.HOST + "/scan?type=2&id=99999")));
        // A well-formed code on the app's host with an id that matches no team still opens the
        // next screen, which then shows a not-found dialog.
        next(scan);
        assertEquals("未找到该团队", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // the patients' code is ours but has no type: the scanner stays open
        pick(scan, album(served("/qrcode/we/1.png")));
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void doctorNotFoundUnverifiedOrNoTeamToChoose() throws Exception {
        // A new account is made from a unique phone number for this test.
        loginAs(unique("139140"));
        DoctorInfoActivity doctor = start(DoctorInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DoctorInfoActivity.class).putExtra("doctor_id", "99999"));
        MaterialDialog none = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("未找到此医生", none.getContentView().getText().toString());
        none.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the not-found dialog closes the doctor screen.
        assertTrue(doctor.isFinishing());

        doctor = start(DoctorInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DoctorInfoActivity.class).putExtra("doctor_id", "1"));
        click(doctor, R.id.doctor_info_tv_team);
        // For an account with no team of its own, the team button shows a hint dialog. Its confirm
        // button starts the user's team screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_tv_confirm).performClick();
        idle();
        assertEquals(MyTeamActivity.class.getName(), shadowOf(doctor).getNextStartedActivity().getComponent().getClassName());

        doctor = start(DoctorInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DoctorInfoActivity.class).putExtra("phone", "13800000002").putExtra("team_id", "1"));
        assertEquals("王芳", shown(doctor, R.id.doctor_info_tv_name));
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.doctor_info_tv_no_auth).getVisibility());
        // For an unverified doctor, the no-auth label is shown and the team button is hidden.
        assertEquals(View.GONE, doctor.findViewById(R.id.doctor_info_tv_team).getVisibility());
    }

    @Test
    public void myQrCodesFromTheServer() throws Exception {
        loginAs("13800000001");
        MainActivity main = start(MainActivity.class);
        tab(main, MineFragment.class).getView().findViewById(R.id.mine_tv_qrcode).performClick();
        idle();
        Activity qr = follow(main);
        assertTrue(qr instanceof QrCodeActivity);
        assertEquals("李明", shown(qr, R.id.qrcode_tv_name));
        ImageView code = qr.findViewById(R.id.qrcode_iv_code);
        // The code image arrives asynchronously, so the test waits until the view holds a drawable
        // before decoding.
        waitFor(() -> code.getDrawable() != null);
        assertEquals(Api.HOST + "/patient/bind?doctor_id=1", decode(code));
        // The first drawable is kept so the test can wait by identity for a different image after
        // the switch.
        Drawable patientCode = code.getDrawable();

        click(qr, R.id.qrcode_tv_switch);
        assertEquals("扫我加入医生团队", shown(qr, R.id.qrcode_tv_hint));
        waitFor(() -> code.getDrawable() != null && code.getDrawable() != patientCode);
        // The second code's text is the app host's scan link with type and id parameters.
        assertEquals(Api.HOST + "/scan?type=1&id=1", decode(code));
        click(qr, R.id.qrcode_tv_switch);
        // A second switch brings back the first hint, so the switch toggles between the two codes.
        assertEquals("扫我建立医患关系", shown(qr, R.id.qrcode_tv_hint));
    }
}
