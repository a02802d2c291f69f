package cn.com.jalrilia.chinesemedicine;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;


import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.widget.TextDialog;
import cn.com.jalrilia.chinesemedicine.widget.VoiceDialog;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Shared by RecordTest and PrescriptionTest: rows of a list, texts, dialogs, direct calls to the server. */
abstract class RecordTestSupport extends AppTestBase {

    private static int phones;

    @Before
    public void closeRecordDialogs() {
        VoiceDialog.close();
        TextDialog.close();
    }

    /** A new doctor of one's own. */
    protected void loginNewDoctor() throws Exception {
        loginAs("1396" + String.format("%07d", (System.nanoTime() / 1000 + phones++) % 10000000));
    }

    /** The rows of a list, laid out as on a screen long enough for all. */
    protected static List<View> rows(RecyclerView rv) {
        idle();
        boolean across = rv.getLayoutManager().canScrollHorizontally();
        rv.measure(across ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        : View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            rows.add(h == null ? null : h.itemView);
        }
        return rows;
    }

    /** Scrolls a list, shown 800 pixels high, to its end, as a finger does to load more. */
    protected static void scrollToEnd(RecyclerView rv) {
        scrollToEnd(rv, 800);
    }

    protected static void scrollToEnd(RecyclerView rv, int height) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        rv.scrollBy(0, -100); // moved up a little first, so a list already at its end scrolls down again
        rv.scrollBy(0, 100000);
        settle();
    }

    /** All texts shown in a view, joined by "|". */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof RecyclerView && ((RecyclerView) v).getAdapter() == null) {
            return "";
        }
        if (v instanceof RecyclerView) {
            StringBuilder b = new StringBuilder();
            for (View row : rows((RecyclerView) v)) {
                b.append(row == null ? "" : texts(row)).append("\n");
            }
            return b.toString();
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The row of a list with a view that shows exactly the text. */
    protected static View row(RecyclerView rv, String text) {
        for (View row : rows(rv)) {
            if (row != null && ("|" + texts(row)).contains("|" + text + "|")) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(rv));
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Whether the toast was shown during the test, whatever came after it. */
    protected static boolean toasted(String text) {
        return org.robolectric.shadows.ShadowToast.showedToast(text);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(View v) {
        v.performClick();
        settle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Starts the activity that the given one started last, and lets its requests finish. */
    protected static Activity open(Activity from) {
        Activity a = follow(from);
        settle();
        return a;
    }

    /** A call to the server as the logged-in doctor, form fields given as name, value, ... */
    protected static JsonObject call(String method, String url, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder req = new Request.Builder().url(url).header("Authorization", "Bearer " + StdpApplication.TOKEN);
        req.method(method, method.equals("GET") ? null : body.build());
        String reply = new OkHttpClient().newCall(req.build()).execute().body().string();
        return new Gson().fromJson(reply, JsonObject.class);
    }

    /** A prescription template of the logged-in doctor, made on the server. */
    protected static void template(String name, String drug, String weight) throws Exception {
        call("POST", Api.POST_PRESCRIPTIONS, "name", name, "method", "水煎服", "all_dose", "3", "daily_dose", "1",
                "per_dose_times", "2", "remark", "", "drugs[0][name]", drug, "drugs[0][weight]", weight);
    }
}
