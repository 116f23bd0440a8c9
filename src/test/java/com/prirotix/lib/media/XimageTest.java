/*
 * Checks Ximage's still-image coders against files read back with ImageIO: RGBA buffers become PNG
 * and JPEG, NV21 frames become JPEG, and Encode picks a coder from the file name in a Ztorage and
 * the locked frame's bit depth. Results are judged by file format, by dimensions and by mean
 * brightness; a refused case must return false and leave no file behind.
 */
package com.prirotix.lib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirotix.lib.HostTest;
import com.prirotix.lib.Ztorage;
import com.prirotix.lib.ZyteBuffer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class XimageTest extends HostTest {
    private static BufferedImage image(String path) throws Exception {
        return ImageIO.read(new File(path));
    }

    /**
     * Averages the low byte of each getRGB value, which is blue; for grey frames this tracks
     * brightness. A 16x8 image sums to at most 128*255, far inside an int.
     */
    private static int brightness(BufferedImage image) {
        int sum = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) sum += image.getRGB(x, y) & 0xff;
        return sum / (image.getWidth() * image.getHeight());
    }

    @Test
    public void rgbaFramesBecomePngAndJpegOfTheirSize() throws Exception {
        // 8x4 pixels at 4 bytes each, all zero: only size and format are checked, not content.
        byte[] rgba = new byte[8 * 4 * 4];
        assertTrue(Ximage.EncRGBA(dir + "a.png", 8, 4, rgba));
        assertTrue(Ximage.EncRGBa(dir + "a.jpg", 8, 4, rgba, 0.9f));
        assertTrue(isPng(read(dir + "a.png")));
        assertTrue(isJpeg(read(dir + "a.jpg")));
        assertEquals(8, image(dir + "a.png").getWidth());
        assertEquals(4, image(dir + "a.jpg").getHeight());
    }

    @Test
    public void nv21FramesBecomeJpegsWhoseBrightnessFollowsTheFrame() throws Exception {
        assertTrue(Ximage.EncNV21(dir + "bright.jpg", 16, 8, frame(16, 8, 220)));
        assertTrue(Ximage.EncNV21(dir + "dark.jpg", 16, 8, frame(16, 8, 30)));
        assertTrue(isJpeg(read(dir + "dark.jpg")));
        BufferedImage bright = image(dir + "bright.jpg");
        assertEquals(16, bright.getWidth());
        assertEquals(8, bright.getHeight());
        // Luma 220 against 30 is 190 apart; asking only for 100 leaves room for JPEG loss and
        // colour conversion.
        assertTrue(brightness(bright) > brightness(image(dir + "dark.jpg")) + 100);
    }

    @Test
    public void encodeChoosesTheCoderByExtensionAndDepth() throws Exception {
        Ztorage fp = new Ztorage();
        ZyteBuffer frame = new ZyteBuffer(1, 1);
        // A 32-bit lock sends both image names to the RGBA coders; the upper-case .JPEG shows the
        // extension match ignores case.
        frame.Lock(8, 4, 32);
        fp.Filename(dir + "e.png");
        assertTrue(Ximage.Encode(fp, frame, 0.5f));
        assertTrue(isPng(read(dir + "e.png")));
        fp.Filename(dir + "e.JPEG");
        assertTrue(Ximage.Encode(fp, frame, 0.5f));
        assertTrue(isJpeg(read(dir + "e.JPEG")));
        frame.Unlock();
        // Lock returns the array to fill; 48 bytes is 8*4*3/2 for a 12-bit frame of luma 200,
        // which should decode above 150.
        System.arraycopy(frame(8, 4, 200), 0, frame.Lock(8, 4, 12), 0, 48);
        fp.Filename(dir + "n.jpg");
        assertTrue(Ximage.Encode(fp, frame, 0.5f));
        assertTrue(brightness(image(dir + "n.jpg")) > 150);
        frame.Unlock();
        // Each relock follows an Unlock, reusing the same ZyteBuffer at a new depth.
        frame.Lock(8, 4, 8);
        fp.Filename(dir + "y.jpg");
        assertFalse(Ximage.Encode(fp, frame, 0.5f)); // no coder for 8 bits: nothing written
        assertFalse(new File(dir + "y.jpg").exists());
        fp.Filename(dir + "e.bmp");
        // An unknown extension likewise returns false and writes nothing.
        assertFalse(Ximage.Encode(fp, frame, 0.5f));
        assertFalse(new File(dir + "e.bmp").exists());
    }
}
