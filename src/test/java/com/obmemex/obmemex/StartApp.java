package com.obmemex.obmemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: starts the app as Android would, in Robolectric (the host here).
 * Run with {@code mvn -q test -Dtest=StartApp} (optional {@code -Dstart.wait=ms}, default 12000).
 * It registers the contacts-provider stand-in (stubs/java/contacts), resolves the launcher from the manifest, drives it to resumed with the app's own Application,
 * runs the main looper, starts the services and follows the activities that each screen starts,
 * then prints the title and the visible texts of the screen it ends on and writes a PNG of it
 * (dialogs drawn over it) to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long wait = Long.getLong("start.wait", 12000L);
        // the phone's contacts belong to the device: the stand-in in stubs/ answers for them
        Robolectric.buildContentProvider(contacts.ContactsProvider.class).create("com.android.contacts;contacts");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            System.out.println("START: the manifest names no MAIN/LAUNCHER activity");
            return;
        }
        Activity current = null;
        for (int hop = 0; hop < 6 && intent != null; hop++) {
            Class<? extends Activity> cls = activityClass(intent.getComponent().getClassName());
            if (cls == null) {
                System.out.println("START: " + intent.getComponent().getClassName() + " is not yet built; the start ends here");
                break;
            }
            System.out.println("START: opening " + cls.getSimpleName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            current = controller.get();
            intent = null;
            for (long waited = 0; waited < wait && intent == null; waited += 500) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                startServices(app);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        if (current != null) {
            show(current);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Android creates and starts each service that startService names; Robolectric leaves that to us. */
    @SuppressWarnings("unchecked")
    private static void startServices(Application app) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                System.out.println("START: starting service " + cls.getSimpleName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("START: service " + service.getComponent().getClassName() + " is not yet built");
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("SCREEN: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("DIALOG:");
                View view = dialog.getWindow().getDecorView();
                printTexts(view);
                canvas.save();
                canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
