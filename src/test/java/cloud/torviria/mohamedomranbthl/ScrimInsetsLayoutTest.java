/*
 * Robolectric tests check that both scrim insets layouts paint only the window-inset strips. Each
 * view is rendered to a bitmap before and after the insets are applied, and the two bitmaps are
 * compared pixel by pixel. The linear layout comes from the launched activity; the frame layout is
 * inflated on its own.
 */
package cloud.torviria.mohamedomranbthl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    private static final int LEFT = 10, TOP = 20, RIGHT = 30, BOTTOM = 40;

    /**
     * A fresh activity is set up for each test, because JUnit builds a new instance of this class
     * per test method.
     */
    private final Activity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

    @Test
    public void bothLayoutsPaintTheScrimOverTheInsetStripsOnly() {
        View linear = activity.findViewById(R.id.podcast_pref_root);
        assertScrimOnStripsOnly(linear);
        // The frame is inflated without a parent, so it is measured and laid out by hand; at zero
        // size, Bitmap.createBitmap would throw.
        View frame = LayoutInflater.from(activity).inflate(R.layout.audio_episode_main, null);
        frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 200, 300);
        assertScrimOnStripsOnly(frame);
    }

    @Test
    public void withoutTheAttributeNothingIsPainted() {
        View frame = new ScrimInsetsFrameLayout(activity, null);
        frame.layout(0, 0, 100, 100);
        applyInsets(frame);
        // Pixel (5,5) lies in both the left and top strips, so a transparent 0 there shows that no
        // scrim was drawn.
        assertEquals(0, render(frame).getPixel(5, 5));
    }

    private static void assertScrimOnStripsOnly(View view) {
        Bitmap before = render(view);
        applyInsets(view);
        Bitmap after = render(view);
        int width = view.getWidth(), height = view.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With width 200 and RIGHT 30, x from 170 up counts as the right strip.
                boolean strip = x < LEFT || x >= width - RIGHT || y < TOP || y >= height - BOTTOM;
                if (!strip) {
                    assertEquals("pixel " + x + "," + y, before.getPixel(x, y), after.getPixel(x, y));
                }
            }
        }
        int middleX = width / 2, middleY = height / 2;
        // These are the strip midpoints; for 200x300 they are (100,10), (100,280), (5,150) and
        // (185,150).
        int[][] stripPoints = {{middleX, TOP / 2}, {middleX, height - BOTTOM / 2},
                {LEFT / 2, middleY}, {width - RIGHT / 2, middleY}};
        for (int[] point : stripPoints) {
            assertNotEquals("pixel " + point[0] + "," + point[1],
                    before.getPixel(point[0], point[1]), after.getPixel(point[0], point[1]));
        }
    }

    private static void applyInsets(View view) {
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(LEFT, TOP, RIGHT, BOTTOM)).build());
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
