/*
 * Drives MediaCapture through a frame source's lock, fill and unlock cycle, then checks three
 * things: the file names reported to its listener, the bytes written, and the calls made on
 * attached handlers. Every listener id lands in told. Captures built by capture() have threaded
 * set to false, and those tests assert right after pushing without waiting. The shared snapshot
 * keeps its worker, so its test polls told. Break, Pause, Resume and Stop fall between pushes to
 * show how they split or skip output.
 */
package com.prirotix.lib.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prirotix.lib.HostTest;
import com.prirotix.lib.ZyteBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MediaCaptureTest extends HostTest {
    /**
     * Synchronized because the shared snapshot's listener adds from its worker thread while the
     * test thread polls the size.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());

    private MediaCapture capture(int capacity, String name) {
        MediaCapture capture = new MediaCapture(capacity, name);
        capture.threaded = false;
        // add on a list always returns true, so this listener always answers 0; the ternary only
        // gives the lambda an int result.
        capture.Listener((id, caller, values) -> told.add(id) ? 0 : 1);
        return capture;
    }

    /** A frame locked, filled and unlocked as Graphix does it. */
    private static void push(MediaCapture capture, int width, int height, int depth, int luma) {
        ZyteBuffer frame = capture.lockFrame(width, height, depth);
        // width*height*3/2 is the size of a 12-bit YUV frame, 48 bytes for 8x4. Math.min keeps the
        // copy inside the locked buffer's N bytes, so a 32-bit lock gets only these leading bytes
        // filled.
        System.arraycopy(frame(width, height, luma), 0, frame.data, 0, Math.min(frame.N, width * height * 3 / 2));
        capture.unlockFrame();
    }

    @Test
    public void aFrameOnTheSharedSnapshotBecomesANumberedJpegInItsWorker() throws Exception {
        MediaCapture snapshot = Mreators.Snapshoter();
        // Snapshoter hands back one shared instance, so its listener and file numbering carry
        // across callers.
        assertSame(snapshot, Mreators.Snapshoter());
        snapshot.Listener((id, caller, values) -> told.add(id) ? 0 : 1);
        push(snapshot, 8, 4, 32, 100);
        // A second frame to the same name gets .1 before the extension, whatever the depth.
        push(snapshot, 8, 4, 12, 100);
        await(() -> told.size() == 2);
        assertEquals(Arrays.asList(dir + "snapshot.jpg", dir + "snapshot.1.jpg"), told);
        assertTrue(isJpeg(read(dir + "snapshot.jpg")));
        assertTrue(isJpeg(read(dir + "snapshot.1.jpg")));
    }

    @Test
    public void anMp4IsNumberedByFileAndThePoolHoldsTheCapacityAsked() throws Exception {
        encoder();
        MediaCapture capture = capture(2, "capture.mp4");
        // The pool count equals the capacity passed in.
        assertEquals(2, capture.getCount());
        push(capture, 16, 8, 12, 10);
        push(capture, 16, 8, 12, 20);
        // Break ends the current file, so the next frame opens capture.1.mp4; told gets one entry
        // per frame, naming the file it went into.
        capture.Break();
        push(capture, 16, 8, 12, 30);
        capture.Stop();
        assertEquals(Arrays.asList(dir + "capture.mp4", dir + "capture.mp4", dir + "capture.1.mp4"), told);
        // Two encoded frames of 16 bytes each make 32; the file after the break holds one.
        assertEquals(32, read(dir + "capture.mp4").length);
        assertEquals(16, read(dir + "capture.1.mp4").length);
    }

    @Test
    public void thePrimaryHandlerTakesRawFramesExceptWhilePausedAndABreakClosesIt() {
        Recorder handler = new Recorder();
        MediaCapture capture = capture(2, "raw.nv12");
        capture.primaryOutput = handler;
        push(capture, 8, 4, 12, 1);
        capture.Pause();
        push(capture, 8, 4, 12, 2);
        capture.Resume();
        push(capture, 8, 4, 12, 3);
        capture.Break();
        push(capture, 8, 4, 12, 4);
        // The frame pushed while paused gives neither OnFrame nor a told entry; Break gives Close
        // at once and Open of the numbered name on the next frame.
        assertEquals(Arrays.asList("Open " + dir + "raw.nv12", "OnFrame 8x4", "OnFrame 8x4", "Close", "Open " + dir + "raw.1.nv12", "OnFrame 8x4"), handler.calls);
        assertEquals(Arrays.asList(dir + "raw.nv12", dir + "raw.nv12", dir + "raw.1.nv12"), told);
    }

    @Test
    public void theSecondaryHandlerTakesTheEncodedTrack() {
        encoder();
        Recorder handler = new Recorder();
        MediaCapture capture = capture(2, "live.h264");
        capture.secondaryOutput = handler;
        push(capture, 16, 8, 12, 1);
        push(capture, 16, 8, 12, 2);
        capture.Stop();
        // The leading Close comes from Open closing first; OnFrame 16 is the encoded sample size,
        // not the raw frame.
        assertEquals(Arrays.asList("Close", "Open " + dir + "live.h264", "Add video/avc", "OnFrame 16", "OnFrame 16", "Close"), handler.calls);
    }
}
