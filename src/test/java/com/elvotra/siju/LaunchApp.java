/*
 * Starts the app, mail and Google servers, resolves the package's launch intent to an activity
 * class and runs that activity through Robolectric's full setup. After letting the main looper run
 * two seconds of posted and delayed work, it prints the application class, the activity class and
 * an indented outline of the visible view tree. It then draws the decor view into an ARGB bitmap
 * and saves it as a PNG.
 */
package com.elvotra.siju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppServers;
import standin.GoogleServers;
import standin.MailServers;

/**
 * The start command (not a regular test: its name matches no surefire pattern). Does the host's part: starts the
 * stand-in servers, launches the manifest's LAUNCHER activity under Robolectric, prints its view tree and writes a
 * screenshot to target/screenshots/launch.png.
 * Run: mvn -B -ntp test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppServers.start();
        MailServers.start();
        GoogleServers.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when no activity has the LAUNCHER category, so
        // this check fails with a readable message instead of a NullPointerException further down.
        if (launch == null) {
            throw new AssertionError("no LAUNCHER activity in the manifest");
        }
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // idleFor advances the paused main looper's clock, running everything posted for up to two
        // seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Launched: " + cls.getName());
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // Uses the decor view's laid-out size; Bitmap.createBitmap throws if either size is zero,
        // so setup must already have laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launch.png");
        // Creates target/screenshots when it is missing, so the FileOutputStream can open the
        // file.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so their text is printed too; each
        // nesting level adds two spaces of indent.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
