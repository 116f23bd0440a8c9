package com.prirotix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.prirotix.lib.Zobject;
import com.prirotix.lib.gpu.Greators;
import com.prirotix.lib.gpu.Iamera;
import com.prirotix.lib.gpu.Iraphix;

/** An app's use of the library: a camera preview into the gpu, with snapshots and a capture. */
public class ExampleActivity extends Activity {
    public SurfaceView view;
    public Iamera camera;
    public Iraphix gpu;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Zobject.Zactivity = this;
        view = new SurfaceView(this);
        setContentView(view);

        camera = Greators.Camera();
        camera.Preview(view);
        camera.Open(640, 480, 0);
        gpu = camera.Mode("preview");
        gpu.Snapshoter().Listener((path, caller, values) -> {
            System.out.println("snapshot: " + path);
            return 0;
        });
        gpu.Capturer(320, 240);
    }
}
