/*
 * Exercises the picture-producing code: the welcome and device-binding pages that
 * FangcunWatchfaceUtils writes as 360-pixel JPEGs, and GifPlayer's decoding and timed playback.
 * The page tests poll each output file with awaitJpeg until it ends in the JPEG end marker, then
 * check its size and pixels; the binding test also decodes the QR code with ZXing and matches its
 * text. The GIF tests build small animations in memory with writeGif through the JDK's ImageIO and
 * hand them to a GifPlayer. A FrameProcessor records each frame's bitmap, time or thread and
 * counts down latches that the test thread waits on. Native graphics mode makes bitmaps hold real
 * pixels that can be read back.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureClassesTest {

    /**
     * Each test gets a fresh directory, removed afterwards, so a page file from one test can never
     * satisfy another test's awaitJpeg.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void welcomePageIsA360JpegWithTextOnBlack() throws Exception {
        String dir = folder.getRoot().getPath();
        // The last argument is the page size, and the checks below expect a 360 x 360 image.
        FangcunWatchfaceUtils.createWelcomePage0Image(dir, "fc_welcome0.jpg", RuntimeEnvironment.getApplication().getResources(), 360);
        Bitmap page = awaitJpeg(new File(dir, "fc_welcome0.jpg"));
        assertEquals(360, page.getWidth());
        assertEquals(360, page.getHeight());
        // A corner pixel with red below 30 stands for the black background; text is counted where
        // red is above 200.
        assertTrue(Color.red(page.getPixel(2, 2)) < 30);
        // the first line's baseline is at y = 70
        assertTrue(countLightPixels(page, 40, 75) > 50);
    }

    @Test
    public void bindingQrReadsBackAsTheBindingUrlWithTheEncodedId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        // commit writes the id synchronously, unlike apply, so it is stored before the image is
        // made.
        prefs.edit().putString("deviceid", "ABCD1234ef56").commit();
        String dir = folder.getRoot().getPath();
        // each group takes a random table, and about one code in forty, drawn this small into a
        // JPEG, does not read back whole: then a fresh encoding is tried
        String text = null;
        // Up to three encodings are tried, each in its own file so awaitJpeg cannot pick up an
        // earlier one; the loop stops as soon as one reads back.
        for (int attempt = 0; text == null && attempt < 3; attempt++) {
            String name = "fc_binding" + attempt + ".jpg";
            // A false return fails here at once, rather than after awaitJpeg's 10 s wait for a
            // file.
            assertTrue(FangcunWatchfaceUtils.createDeviceBindingQRCodeImg(dir, name, context.getResources(), 360, prefs));
            Bitmap page = awaitJpeg(new File(dir, name));
            assertEquals(360, page.getWidth());
            assertEquals(360, page.getHeight());
            int[] pixels = new int[360 * 360];
            // The pixels are copied out as ARGB ints with a stride of 360, the form
            // RGBLuminanceSource takes.
            page.getPixels(pixels, 0, 360, 0, 0, 360, 360);
            try {
                // Only ChecksumException leads to another try; a NotFoundException or
                // FormatException from decode propagates and fails the test.
                text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(360, 360, pixels)))).getText();
            } catch (ChecksumException e) {
                // a misread module
            }
        }
        // Null here means all three attempts misread.
        assertNotNull(text);
        // 12 characters give three groups of 4, each led by its table digit
        assertTrue(text, text.matches("https://m\\.vendor\\.example/device/devicebinding\\.do\\?enDeviceID=([1-5][0-9A-Za-z]{4}){3}"));
    }

    @Test
    public void gifPlaysItsFramesWithTheirSizesColoursAndDelays() throws Exception {
        // The frames are pure red, green and blue, which a GIF palette holds exactly, so frame
        // pixels can be compared for equality.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        // GIF delays are stored in hundredths of a second, so writeGif turns these into 10, 50 and
        // 20.
        int[] delays = {100, 500, 200};
        byte[] gif = writeGif(20, 10, colors, delays);
        // a first play warms the decoder up, so that frame 0 below is not drawn by cold code
        GifPlayer warm = new GifPlayer("GifWarm", 20, 10);
        warm.setLooping(false);
        warm.loadGif(gif);
        warm.start();
        Thread.sleep(1000);

        final List<Bitmap> frames = new ArrayList<Bitmap>();
        final List<Long> times = new ArrayList<Long>();
        // There is one count per frame, so await returns only once all three frames have been
        // delivered.
        final CountDownLatch done = new CountDownLatch(3);
        GifPlayer player = new GifPlayer("GifTest", 20, 10);
        player.setLooping(false);
        player.setFrameListener(new GifPlayer.FrameProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                frames.add(bitmap);
                // Milliseconds come from System.nanoTime; only the differences between frames are
                // used.
                times.add(System.nanoTime() / 1000000L);
                done.countDown();
                return bitmap;
            }
        });
        // start comes before loadGif here, the reverse of the other tests, so playback must begin
        // when data arrives after start.
        player.start();
        player.loadGif(gif);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(3, player.getFrameCount());
        // Each frame must keep the 20 x 10 size and its own fill colour at the inner pixel (7, 3).
        for (int i = 0; i < 3; i++) {
            assertEquals(20, frames.get(i).getWidth());
            assertEquals(10, frames.get(i).getHeight());
            assertEquals(colors[i], frames.get(i).getPixel(7, 3));
        }
        // Only the first two gaps can be measured, as the last frame has no successor: frame 0
        // must show for 60 to 399 ms, frame 1 for 460 to 799 ms.
        for (int i = 0; i < 2; i++) {
            long shown = times.get(i + 1) - times.get(i);
            assertTrue("frame " + i + " shown " + shown + " ms", shown >= delays[i] - 40 && shown < delays[i] + 300);
        }
    }

    @Test
    public void aGifLoadedRightAfterClearKeepsPlaying() throws Exception {
        // firstGif needs one frame of the first animation; secondGif needs four yellow frames,
        // more than the second GIF holds, so it completes only if that GIF loops.
        final CountDownLatch firstGif = new CountDownLatch(1);
        final CountDownLatch secondGif = new CountDownLatch(4);
        GifPlayer player = new GifPlayer("GifTest", 20, 10);
        player.setFrameListener(new GifPlayer.FrameProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                (bitmap.getPixel(7, 3) == 0xFFFFFF00 ? secondGif : firstGif).countDown();
                return bitmap;
            }
        });
        // The first GIF is loaded before start, unlike the timing test.
        player.loadGif(writeGif(20, 10, new int[]{0xFFFF0000, 0xFF00FF00}, new int[]{100, 100}));
        player.start();
        assertTrue(firstGif.await(10, TimeUnit.SECONDS));

        // swapping animations, as the face does: clear, load and start in one main-thread task
        player.clear();
        player.loadGif(writeGif(20, 10, new int[]{0xFFFFFF00, 0xFFFFFF00}, new int[]{100, 100}));
        player.start();
        // The test runs on the main thread, so its looper is idled here; nothing else would run
        // what is queued on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(secondGif.await(10, TimeUnit.SECONDS));
        // Stopping ends the looping playback, which would otherwise go on past the test.
        player.stop();
    }

    @Test
    public void stopAndStartWhileAFrameIsDrawnLeaveOneWorker() throws Exception {
        // The list is synchronized because worker threads add to it while the test thread reads
        // it.
        final List<Thread> workers = Collections.synchronizedList(new ArrayList<Thread>());
        final CountDownLatch drawing = new CountDownLatch(1);
        GifPlayer player = new GifPlayer("GifTest", 20, 10);
        player.setFrameListener(new GifPlayer.FrameProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                workers.add(Thread.currentThread());
                // Only the first frame is slow; every later call returns at once.
                if (workers.size() == 1) {
                    // the first frame takes 500 ms to draw, deaf to interrupts
                    drawing.countDown();
                    // Spinning on nanoTime instead of calling Thread.sleep keeps the draw going
                    // through an interrupt, because sleep would throw while this loop only checks
                    // the time.
                    long end = System.nanoTime() + 500000000L;
                    while (System.nanoTime() < end) {
                        Thread.yield();
                    }
                }
                return bitmap;
            }
        });
        player.loadGif(writeGif(20, 10, new int[]{0xFFFF0000, 0xFF00FF00}, new int[]{100, 100}));
        player.start();
        assertTrue(drawing.await(10, TimeUnit.SECONDS));

        // stop and start are both called while the first worker is still inside process.
        player.stop();
        player.start();
        // 1.5 s at 100 ms per frame leaves the new worker room for many frames, hence the check
        // for more than two entries.
        Thread.sleep(1500);
        player.stop();
        Thread first = workers.get(0);
        assertTrue(workers.size() > 2);
        // The first worker may deliver only its slow frame; any second entry from it would be a
        // frame drawn after stop, alongside the new worker.
        assertEquals("frames of the first worker", 1, Collections.frequency(workers, first));
    }

    @Test
    public void dataThatIsNoGifIsDropped() throws Exception {
        final CountDownLatch frame = new CountDownLatch(1);
        GifPlayer player = new GifPlayer("GifTest", 20, 10);
        player.setFrameListener(new GifPlayer.FrameProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                frame.countDown();
                return bitmap;
            }
        });
        // The bytes begin with the three letters of a GIF signature but no version, so a check of
        // the first bytes alone would let them through.
        player.loadGif("GIF is not what this is".getBytes("US-ASCII"));
        player.start();
        // The full 500 ms is waited out, and no frame may arrive in that time.
        assertFalse(frame.await(500, TimeUnit.MILLISECONDS));
    }

    // The pages are written on a thread of their own; a JPEG is complete once it ends in FF D9.
    private static Bitmap awaitJpeg(File file) throws Exception {
        // The file is polled every 50 ms for up to 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            // A file that does not exist yet has length 0; it and any file of two bytes or fewer
            // are skipped until the next poll.
            if (file.length() > 2) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    // The last two bytes are read; a partly written file ends in other data and is
                    // tried again on the next poll.
                    in.seek(file.length() - 2);
                    if (in.read() == 0xFF && in.read() == 0xD9) {
                        return BitmapFactory.decodeFile(file.getPath());
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no JPEG at " + file);
    }

    /**
     * Counts pixels with red above 200 in rows fromY inclusive to toY exclusive across the full
     * width; only the red channel is looked at.
     */
    private static int countLightPixels(Bitmap bitmap, int fromY, int toY) {
        int count = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    private static byte[] writeGif(int width, int height, int[] colors, int[] delays) throws Exception {
        // Takes the first GIF writer the JDK offers; writing a sequence puts all frames into one
        // multi-frame file.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < colors.length; i++) {
            // Each frame is one solid colour; TYPE_INT_RGB drops the alpha byte, so 0xFFFF0000 is
            // stored as plain red.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, colors[i]);
                }
            }
            // The default metadata for the image is fetched and a graphic control extension merged
            // into it, since that is where a GIF keeps each frame's delay.
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            String format = "javax_imageio_gif_image_1.0";
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            // Disposal none leaves each frame over the last one; with opaque full-size frames this
            // does not change the pixels.
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            // delayTime counts hundredths of a second: 100 ms becomes 10, and any remainder under
            // 10 ms is dropped.
            control.setAttribute("delayTime", String.valueOf(delays[i] / 10));
            control.setAttribute("transparentColorIndex", "0");
            IIOMetadataNode root = new IIOMetadataNode(format);
            root.appendChild(control);
            metadata.mergeTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
        }
        writer.endWriteSequence();
        // Closing flushes the image stream into the byte array before its bytes are taken.
        out.close();
        return bytes.toByteArray();
    }
}
