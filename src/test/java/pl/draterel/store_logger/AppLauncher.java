/*
 * Starts the app's launcher activity under Robolectric on a fixed 360x640 dp mdpi screen with
 * native graphics, prints which Application and activity came up and the texts the screen shows,
 * and saves a PNG of the screen. launch() gets the launcher intent from the package manager and
 * runs the activity through its lifecycle. It then walks the decor view with print and draws that
 * same view into a bitmap.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric is the app's host. It starts the manifest's launcher activity
 * through StoreLoggerApplication, prints the texts that the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // The intent's component names the class only as a string; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume to visible, so the decor
        // view is measured and laid out; otherwise its width and height would be 0 and
        // createBitmap would throw.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + type.getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    /**
     * Pre-order, depth-first walk: a view that is not VISIBLE is skipped together with its whole
     * subtree. Any TextView subclass with non-empty text prints, indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
