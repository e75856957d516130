/*
 * Starts the app headless at a fixed small xxhdpi screen, through the activity the manifest marks
 * as LAUNCHER, and walks every window root it opened, dialogs included. For each window it prints
 * the layout params and all visible texts, lays the view out at its size or 1080 by 1920, draws it
 * into a bitmap and writes it as a PNG under target.
 */
package com.selverix.blur;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import com.google.firebase.provider.FirebaseInitProvider;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's LAUNCHER activity headless, prints the texts its windows show
 * and writes a PNG of each window under target/.
 * mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ShadowGPUImage.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device creates the manifest's providers at start; Robolectric does not
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Returns null when no activity in the manifest has the LAUNCHER category, which the next
        // assertion turns into a clear failure.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // A copy of every window root, the activity's and any dialogs it showed after idling.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            System.out.println("window " + i + ": " + root.getLayoutParams());
            printTexts(root);
            // A root that has no size yet falls back to 1080 by 1920.
            int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // FileOutputStream fails if the target folder does not exist.
            File f = new File("target", "screen-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + f.getAbsolutePath());
        }
    }

    static void printTexts(View v) {
        // An invisible or gone view skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Button and EditText are TextView subclasses, so their labels print too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
