/*
 * Checks that Glide picks up the app's module on first use. The test writes a red 16 by 16 JPEG to
 * the cache, loads it as a bitmap into a SimpleTarget, and polls the main looper until the bitmap
 * arrives or ten seconds pass. It then asserts the decoded pixel format.
 */
package melody.ragas.yesudas.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheModuleFromTheManifestAndDecodesJpegAsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File jpeg = new File(app.getCacheDir(), "red.jpg");
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Builds Glide's singleton before the request is made.
        Glide.get(app.getApplicationContext());
        // A one-element array lets the anonymous target hand its result back to the test method.
        final Bitmap[] loaded = new Bitmap[1];
        // Glide.with's other overloads name support fragments, which the app does not have.
        RequestManager glide = (RequestManager) Glide.class.getMethod("with", Context.class).invoke(null, app);
        glide.load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = resource;
            }
        });
        // Each pass idles the main looper, where Glide delivers the result, then sleeps briefly
        // while the decode runs elsewhere.
        for (long end = System.currentTimeMillis() + 10000; loaded[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Glide 3 without the module decodes an opaque JPEG as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
