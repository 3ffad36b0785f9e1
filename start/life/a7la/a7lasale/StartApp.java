/*
 * A single Robolectric run that starts the app as a launcher tap would and reports what it shows.
 * start() builds the launch screen, waits for its first check, then follows at most one hand-over.
 * show() prints the visible texts through the recursive texts() and draws the window into a PNG.
 */
package life.a7la.a7lasale;

import static life.a7la.a7lasale.TestSupport.*;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app, with the server's stand-in up. Launches the launcher activity
 * as a device would, lets its first check pass run, prints what each screen shows, where the app
 * handed over and what it posted to a web view, and writes a screenshot of each screen it opened to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostedWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        server();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // MainActivity is built directly with the launch intent; the component the intent names is
        // not looked up.
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        final Activity card = screen;
        // The result is ignored, so after 10 seconds the screen is reported even if it is still
        // loading.
        until(() -> card.isFinishing() || !shown(card, R.id.salescard_ui__loading));
        show(screen);

        Intent next = nextStarted();
        if (next != null && next.getComponent() != null) {
            System.out.println("Handed over to: " + next.getComponent().getShortClassName());
            screen = open(next);
            // Two seconds let the new screen's timers and posts run before it is reported.
            pause(2000);
            show(screen);
            View web = screen.findViewById(R.id.webcontent_wv__content);
            if (web != null) {
                for (String[] post : ((PostedWebView) Shadow.extract(web)).posts) {
                    System.out.println("   web view posted: " + post[0]);
                }
            }
        }
    }

    private static void show(Activity _Screen) throws Exception {
        String name = _Screen.getClass().getSimpleName();
        System.out.println("== " + name + (_Screen.isFinishing() ? " (finishing)" : ""));
        texts(_Screen.getWindow().getDecorView());

        View root = _Screen.getWindow().getDecorView();
        // Real pixels need the native graphics mode set above; the bitmap takes the decor view's
        // size after setup.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Files are named by class, so a later run overwrites the same file.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void texts(View _View) {
        // isShown is false when the view or any of its parents is hidden, so a hidden branch is
        // skipped whole.
        if (!_View.isShown()) return;
        if (_View instanceof TextView && ((TextView) _View).getText().length() > 0) {
            System.out.println("   " + ((TextView) _View).getText());
        }
        if (_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _View).getChildCount(); i++) texts(((ViewGroup) _View).getChildAt(i));
        }
    }
}
