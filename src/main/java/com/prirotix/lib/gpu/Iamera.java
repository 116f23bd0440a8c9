package com.prirotix.lib.gpu;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirotix.lib.Zobject;

/**
 * A camera that previews into the gpu: Open returns { width, height, selection }, where selection
 * 0 is the back camera and 1 the front.
 */
public interface Iamera {
    Iraphix Mode(String mode);
    void Preview(SurfaceView surface);
    void Preview(SurfaceHolder surface);

    void Orientation(int orientation, int aspect, int selection);
    void Orientation(int orientation, int aspect);
    void Orientation(int orientation);

    int[] Open(int w, int h, int selection);
    int[] Open(int selection);
    int[] Open(int w, int h);
    int[] Open();
    int[] Switch(int w, int h);
    int[] Switch();
    void Close();
    boolean Active();

    Zobject Iamera();
    String LOG(String fn);
}
