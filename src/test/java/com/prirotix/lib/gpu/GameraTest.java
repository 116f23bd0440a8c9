package com.prirotix.lib.gpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirotix.lib.HostTest;
import com.prirotix.lib.media.Mreators;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class GameraTest extends HostTest {
    private Gamera camera;
    private String log;
    private final SurfaceTexture frames = new SurfaceTexture(9);

    @Before
    public void camera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Iamera made = Greators.Camera();
        assertTrue(made instanceof Gamera);
        camera = (Gamera) made;
        log = dir + "camera.log";
        assertEquals(log, made.LOG(log));
    }

    /** The device's part: the view's surface comes up with a real Surface. */
    private void surface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
    }

    private String log() throws Exception {
        return new String(read(log));
    }

    @Test
    public void eachPreviewFrameIsPushedToTheGpuWithItsOrientation() throws Exception {
        SurfaceView view = new SurfaceView(activity);
        camera.Preview(view);
        assertArrayEquals(new int[]{640, 480, 0}, camera.Open(640, 480, 0));
        assertFalse(camera.Active());
        surface(view);
        assertTrue(camera.Active());
        assertSame(Greators.gpu, camera.Mode("beauty"));
        camera.onFrameAvailable(frames);
        camera.onFrameAvailable(frames);
        assertLines(log(), "InitSurface surface", "Call Texture [640,480]", "Call Mode \"beauty\"",
                "Call Orientation [90,1,0]", "Call Push# [0]", "Call Push# [0]");
        assertEquals(1, log().split("Orientation").length - 1);
    }

    @Test
    public void switchTakesASnapshotAndReopensTheOtherFaceUntilClosed() throws Exception {
        Mreators.Snapshoter().threaded = false;
        Greators.gpu.Snapshoter();
        SurfaceView view = new SurfaceView(activity);
        camera.Preview(view);
        camera.Open(320, 240, 0);
        surface(view);
        assertArrayEquals(new int[]{320, 240, 1}, camera.Switch());
        camera.onFrameAvailable(frames);
        assertTrue(isJpeg(read(dir + "snapshot.jpg")));
        assertArrayEquals(new int[]{320, 240, 0}, camera.Switch());
        camera.onFrameAvailable(frames);
        assertLines(log(), "Parameter \"snapshot\" [1]", "Call ~Texture [0]", "Call Texture [320,240]",
                "Call Orientation [270,1,-1]", "Call Push# [1]", "Parameter \"display\" [-2]", "Call Orientation [90,1,0]", "Call Push# [2]");
        camera.Close();
        assertFalse(camera.Active());
        assertTrue(new File(dir + "snapshot.jpg").isFile());
    }

    @Test
    public void theSupportedPreviewSizeClosestToTheAskedOneIsTaken() {
        assertArrayEquals(new int[]{320, 240, 0}, camera.Open(400, 300, 0));
        assertArrayEquals(new int[]{320, 240, 0}, camera.Open(640, 480, 0)); // open: kept
        camera.Close();
        assertArrayEquals(new int[]{320, 240, 1}, camera.Open(1)); // none asked: kept
        camera.Close();
        assertArrayEquals(new int[]{640, 480, 1}, camera.Open(600, 400));
    }
}
