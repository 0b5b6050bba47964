/*
 * A single Robolectric test used as a launcher. It picks the activity from a system property,
 * builds it, drains the main looper, prints the visible texts depth first, reports one activity
 * the screen started and renders the window's root view to a PNG. It asserts nothing, so it passes
 * whenever the screen builds and draws.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the host: `mvn -q test -Dtest=Start` opens the launcher
 * activity, `-Dactivity=com.valvoto.VPN.activity.IntroActivity` another one. Prints the texts on
 * its screen and writes a PNG of it to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empty by default, which selects the package's launcher activity; a given name must be a
        // fully qualified class.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // asSubclass throws a ClassCastException when the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the decor view is attached
        // and laid out before it is read.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets typed-out texts finish.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getName() + " (" + activity.getTitle() + ")");
        printTexts(root);
        // Only the first activity started since the app was set up is reported.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("== it opened " + next.getComponent().getClassName());
        // The bitmap takes the root's laid-out size, and NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/" + screen.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree, so hidden texts are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
