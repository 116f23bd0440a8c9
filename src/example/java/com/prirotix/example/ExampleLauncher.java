package com.prirotix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.prirotix.lib.Zobject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts ExampleActivity under Robolectric and plays the device's part: the camera permission,
 * an H.264 encoder, a real surface for the preview, and 25 camera frames a second.
 * Run: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the device's encoder: a frame comes out as its first 64 bytes
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 19, 1 << 10, (in, out) -> {
            for (int i = Math.min(in.remaining(), 64); i > 0; i--) out.put(in.get());
        }));
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : shadowOf(app.view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);

        SurfaceTexture.OnFrameAvailableListener camera = (SurfaceTexture.OnFrameAvailableListener) app.camera.Iamera();
        SurfaceTexture frames = new SurfaceTexture(2);
        for (int i = 0; i < 30; i++) {
            if (i == 5) app.gpu.Snapshot();
            if (i == 10) app.gpu.CaptureStart();
            if (i == 20) app.gpu.CaptureStop();
            camera.onFrameAvailable(frames);
            Zobject.Sleep(40);
        }
        app.camera.Close();

        for (File file : new File(Zobject.DefaultPath()).listFiles())
            System.out.println("written: " + file.getName() + " (" + file.length() + " bytes)");
    }
}
