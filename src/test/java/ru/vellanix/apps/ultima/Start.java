package ru.vellanix.apps.ultima;

import android.app.Activity;
import android.content.res.Resources;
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.screen.PlayerActivity;

/**
 * The start, run only by {@code mvn -q -Pstart test}: launches PlayerActivity
 * against the stand-ins, presses play, waits up to 20 s for playing and the recently played list,
 * prints what the window shows and writes it to target/start.png. Views the screen does not have
 * yet are reported as missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RobolectricHost.RealTimeAudioTrack.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * An upper bound in wall time; the wait ends as soon as playing and the rows show.
     */
    private static final long WAIT_MILLIS = 20_000;
    /**
     * Gives the first loads and the images' fade-in time to run, before the lookup and again after
     * the first draw.
     */
    private static final long SETTLE_MILLIS = 2_000;

    @Test
    public void start() throws IOException {
        final RobolectricHost host = RobolectricHost.setUp();
        final Activity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        RobolectricHost.runMainLooper(SETTLE_MILLIS);

        // Looked up by name, so an id the layout lacks gives null rather than failing to compile.
        final View play = find(activity, "play_button");
        final View list = find(activity, "playlist_recycler_view");
        if (play != null) {
            play.performClick();
        }
        final long begin = System.nanoTime();
        // A missing view counts as ready, so the wait ends on what the screen does have.
        RobolectricHost.runMainLooper(WAIT_MILLIS, () -> (play == null || play.isActivated())
                && (list == null || !rows(list).isEmpty()));
        // Wall time in ms, not the looper's clock.
        final long waited = (System.nanoTime() - begin) / 1_000_000;
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Nothing draws views here: a first draw starts the images' fade-in, which the wait completes.
        decor.draw(new Canvas(bitmap));
        RobolectricHost.runMainLooper(SETTLE_MILLIS);

        System.out.println("== start: " + activity.getClass().getSimpleName() + " after " + waited + " ms");
        System.out.println("play button: " + (play == null ? "missing" : play.isActivated() ? "activated (playing)" : "not activated"));
        System.out.println("texts:");
        // The list is skipped here and printed row by row below.
        for (TextView text : texts(decor, list)) {
            System.out.println("  " + name(text) + ": " + text.getText());
        }
        if (list == null) {
            System.out.println("playlist: missing");
        } else {
            System.out.println("playlist rows:");
            for (View row : rows(list)) {
                final StringBuilder line = new StringBuilder();
                for (TextView text : texts(row, null)) {
                    line.append(line.length() == 0 ? "" : " | ").append(text.getText());
                }
                System.out.println("  " + line);
            }
        }
        // Drawn again after the settle so the picture shows the images after their fade-in.
        decor.draw(new Canvas(bitmap));
        // A relative path, so it resolves against the test JVM's working directory.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        host.tearDown();
    }

    /** The view with this id name, or null when there is no such id or view. */
    private static View find(Activity activity, String idName) {
        // getIdentifier returns 0 for a name with no id.
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private static List<View> rows(View list) {
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            rows.add(((ViewGroup) list).getChildAt(i));
        }
        return rows;
    }

    /** The shown TextViews with text under the view, in tree order, leaving out the skipped view. */
    private static List<TextView> texts(View view, View skipped) {
        final List<TextView> texts = new ArrayList<>();
        // Hidden and empty texts are left out; the skipped view's subtree is never entered.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup && view != skipped) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), skipped));
            }
        }
        return texts;
    }

    private static String name(View view) {
        // Ids made at run time have no entry name and throw; the class name stands in for them.
        try {
            return view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                    : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return view.getClass().getSimpleName();
        }
    }
}
