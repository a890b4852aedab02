/*
 * Checks ImageDisplay, taken from TestSupport.init, under Robolectric, using blank PNGs of chosen
 * sizes that ImageIO writes into a temporary folder. prepare decodes in the background and reports
 * through a listener, load returns a drawable directly, and display fills an ImageView later on.
 * Results are compared by Bitmap identity to show what the memory cache keeps, and by width or
 * height to show the sample size used. The tests that use a URL serve the PNG bytes from a
 * TestServer and count its requests.
 */
package com.allezo.component_common.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.TestServer;
import com.allezo.component_common.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ImageDisplay imageLoader;

    @Before
    public void setUp() throws Exception {
        imageLoader = TestSupport.init(tmp.newFolder("download"), tmp.newFolder("cache")).getImageLoader();
    }

    /**
     * Only the size of the image matters here; the pixels are all left black.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = tmp.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private Drawable prepare(File file) throws Exception {
        AtomicReference<Drawable> drawable = new AtomicReference<>();
        // A separate flag, because a null drawable is a valid result, so the drawable alone can't
        // show that the listener ran.
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        imageLoader.prepare(file, 100, 100, result -> {
            drawable.set(result);
            called.set(true);
        });
        TestSupport.idleUntil(called::get);
        return drawable.get();
    }

    private ImageView attachedImageView() {
        // setup() takes the activity through its start-up, so the view is part of a started
        // activity's content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView imageView = new ImageView(activity);
        activity.setContentView(imageView);
        return imageView;
    }

    private static Bitmap bitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void prepareHandsTheListenerADrawableAndCachesIt() throws Exception {
        File file = image("a.png", 400, 200);
        Bitmap prepared = bitmap(prepare(file));
        // The same Bitmap object comes back, so the bitmap decoded by prepare went into a memory
        // cache that load reads.
        assertSame(prepared, bitmap(imageLoader.load(file, 100, 100)));

        imageLoader.cleanMemory();
        // After cleanMemory, load decodes the file again and so returns a different Bitmap.
        assertNotSame(prepared, bitmap(imageLoader.load(file, 100, 100)));
    }

    @Test
    public void loadDecodesAtTheSampledSize() throws Exception {
        // 400x200 into 100x100: the larger ratio, 4, is the sample size.
        Bitmap quarter = bitmap(imageLoader.load(image("wide.png", 400, 200), 100, 100));
        // With a sample size of 4, 400/4 gives 100 and 200/4 gives 50.
        assertEquals(100, quarter.getWidth());
        assertEquals(50, quarter.getHeight());
        // 500x300 into 400x300 rounds to 1, which is raised to 2.
        Bitmap half = bitmap(imageLoader.load(image("near.png", 500, 300), 400, 300));
        // Width ratio 1.25 and height ratio 1 both round to 1, and with the sample size raised to
        // 2, 500/2 gives 250.
        assertEquals(250, half.getWidth());
        // Within the request, no sampling.
        assertEquals(80, bitmap(imageLoader.load(image("small.png", 80, 60), 100, 100)).getWidth());
    }

    @Test
    public void nullOrUndecodableFileGivesTheListenerNull() throws Exception {
        // A null file gives the listener null; it does not throw.
        assertNull(prepare(null));
        // Robolectric's bitmap factory answers bad data with null, as Android's does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File broken = tmp.newFile("broken.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        // Both the background path and the direct load give null for bytes that aren't an image.
        assertNull(prepare(broken));
        assertNull(imageLoader.load(broken, 100, 100));
    }

    @Test
    public void displaySetsTheBitmapOnTheView() throws Exception {
        ImageView imageView = attachedImageView();
        imageLoader.display(image("b.png", 400, 200), 100, 100, imageView);
        // display sets the drawable later, so the test waits for it; 400 wide with a sample size
        // of 4 gives 100.
        TestSupport.idleUntil(() -> imageView.getDrawable() != null);
        assertEquals(100, bitmap(imageView.getDrawable()).getWidth());
    }

    @Test
    public void displayOfAUrlDownloadsThenShowsIt() throws Exception {
        byte[] png = Files.readAllBytes(image("c.png", 400, 200).toPath());
        try (TestServer server = new TestServer((exchange, request) ->
                TestServer.send(exchange, 200, "image/png", png))) {
            ImageView imageView = attachedImageView();
            imageLoader.display(server.url("/img/remote.png"), 100, 100, imageView);
            TestSupport.idleUntil(() -> imageView.getDrawable() != null);
            // 200 high with a sample size of 4 gives 50; there was one request, so the image was
            // downloaded only once.
            assertEquals(50, bitmap(imageView.getDrawable()).getHeight());
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void aViewKeepsTheImageLastAskedForIt() throws Exception {
        byte[] png = Files.readAllBytes(image("d.png", 400, 200).toPath());
        CountDownLatch answer = new CountDownLatch(1);
        try (TestServer server = new TestServer(TestServer.heldUntil(answer, "image/png", png))) {
            AtomicBoolean downloaded = new AtomicBoolean();
            // Registered on the shared download, so the test learns when the held download of
            // late.png has finished.
            ConfigManager.getInstance().getDownload().addDownloadListener((result, file, code, msg) -> downloaded.set(true));
            ImageView imageView = attachedImageView();
            File large = image("large.png", 1000, 500);
            File last = image("e.png", 80, 60);
            // Puts e.png in the memory cache, so that it can be shown at once, ahead of the two
            // slower requests.
            prepare(last);
            // The download and the decode of the large file end after the cached file is shown.
            imageLoader.display(server.url("/img/late.png"), 100, 100, imageView);
            imageLoader.display(large, 100, 100, imageView);
            imageLoader.display(last, 100, 100, imageView);
            // The first drawable to arrive is the cached e.png.
            TestSupport.idleUntil(() -> imageView.getDrawable() != null);

            answer.countDown();
            TestSupport.idleUntil(downloaded::get);
            // A late image would be decoded and posted to the view well within this time.
            Thread.sleep(500);
            // Runs any pending main-thread posts, so that a late image, had one been posted, would
            // already be on the view.
            shadowOf(Looper.getMainLooper()).idle();
            // Only e.png, 80x60 and within the request, is 80 wide; late.png would decode to 100
            // wide, as in the URL test.
            assertEquals(80, bitmap(imageView.getDrawable()).getWidth());
        }
    }
}
