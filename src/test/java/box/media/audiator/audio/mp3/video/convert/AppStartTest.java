/*
 * Runs the main activity through a full Robolectric lifecycle, then checks the storage and
 * database state that startup leaves behind. Next it walks the visible view tree for its texts.
 * Finally it renders the window with native graphics into a PNG file.
 */
package box.media.audiator.audio.mp3.video.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android does, prints what the main screen shows and
 * saves a picture of it to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsMainScreen() throws Exception {
        // setup() drives create, start, resume and making visible, so the window is laid out
        // before it is measured or drawn below.
        _INDEX_ACTIVITY activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();

        assertTrue(new File(_INDEX_APPLICATION.storage.getOutputFolder()).isDirectory());
        File tmp = new File(_INDEX_APPLICATION.storage.getTempFolder());
        assertTrue(tmp.isDirectory());
        // Startup must leave the temp folder existing and empty. list() is not null here because
        // the line above proved the path is a directory.
        assertEquals(0, tmp.list().length);
        assertTrue(_INDEX_APPLICATION.initializer.getReadableDatabase().isOpen());

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Main screen shows: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name_audiator)));
        assertTrue(texts.contains("Convert"));
        assertTrue(texts.contains("Output"));
        // The ad view must be gone rather than merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.MyAdViewA01).getVisibility());

        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw()
        // produce real pixels instead of an empty image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false if encoding or writing fails, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all of its children, so hidden texts
        // never reach the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are kept, so blank labels do not clutter the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
