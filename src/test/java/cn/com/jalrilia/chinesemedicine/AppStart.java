/*
 * Starts the app through the splash flow under Robolectric. It prints the port of the replacement
 * server, then every visible non-empty text of the screen reached, found by walking its view tree
 * down from the decor view.
 */
package cn.com.jalrilia.chinesemedicine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** The host's part of starting the app: the launcher runs against the replacement server, and the main screen's texts are printed. */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Replacement server on 127.0.0.1:" + server.port());
        Activity main = StartTest.runSplash();
        StringBuilder shown = new StringBuilder();
        collect(main.getWindow().getDecorView(), shown);
        System.out.println("Main screen (" + main.getClass().getSimpleName() + ") shows:" + shown);
    }

    private static void collect(View view, StringBuilder shown) {
        // isShown is false when the view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields extend TextView, so their texts are collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        // Depth-first, in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
