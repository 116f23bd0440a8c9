package com.prirotix.lib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.prirotix.lib.gpu.Greators;
import com.prirotix.lib.media.Mreators;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The Android host for every test: an activity, fresh library state and a few readers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Activity activity;
    protected String dir;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Zobject.Zactivity = activity;
        Zobject.Zefaultpath = null;
        Zobject.Zebug = false;
        Zobject.Zog = null;
        Mreators.snapshot = Mreators.capture = null;
        Greators.gpu = null;
        dir = Zobject.DefaultPath();
    }

    /** The device's H.264 encoder: each frame comes out as its first 16 bytes. */
    protected static void encoder() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 19, 1 << 10, (in, out) -> {
            for (int i = Math.min(in.remaining(), 16); i > 0; i--) out.put(in.get());
        }));
    }

    /** An NV21/NV12 frame of one luma value, chroma neutral. */
    protected static byte[] frame(int w, int h, int luma) {
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, 0, w * h, (byte) luma);
        Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    protected static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    protected static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    protected static boolean isPng(byte[] b) {
        return b.length > 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** Each line in the text, in this order. */
    protected static void assertLines(String text, String... lines) {
        int at = 0;
        for (String line : lines) {
            int found = text.indexOf(line + "\n", at);
            if (found < 0) fail("missing after " + at + ": " + line + "\nin:\n" + text);
            at = found + line.length();
        }
    }

    protected static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Zobject.Sleep(5))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /** A caller's handler that records what reaches it. */
    public static class Recorder extends Mreators {
        public final List<String> calls = new ArrayList<>();
        private boolean open = false;

        public boolean Open(String fn) { calls.add("Open " + fn); return open = true; }
        public String Close() { calls.add("Close"); open = false; return "closed"; }
        public boolean Opened() { return open; }
        public int Add(MediaFormat fmt) { calls.add("Add " + fmt.getString(MediaFormat.KEY_MIME)); return 0; }
        public int OnFrame(ByteBuffer data, MediaCodec.BufferInfo info) { calls.add("OnFrame " + info.size); return 1; }
        public int OnFrame(byte[] data, int width, int height) { calls.add("OnFrame " + width + "x" + height); return 1; }
    }
}
