package com.prirotix.lib.gpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirotix.lib.HostTest;
import com.prirotix.lib.media.Iapturer;
import com.prirotix.lib.media.Mreators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GraphixTest extends HostTest {
    private Graphix gpu;
    private String log;
    private final List<String> told = new ArrayList<>();

    @Before
    public void gpu() {
        gpu = (Graphix) Greators.Graphix();
        log = dir + "gpu.log";
        assertEquals(log, gpu.LOG(log));
    }

    private String log() throws Exception {
        return new String(read(log));
    }

    @Test
    public void snapshotsBecomeNumberedJpegsAndTheListenerIsToldEach() throws Exception {
        int texture = gpu.NewTexture(64, 48);
        gpu.Snapshot(); // no encoder yet: nothing reaches the renderer
        Mreators.Snapshoter().threaded = false;
        Iapturer snapshot = gpu.Snapshoter();
        snapshot.Listener((id, caller, values) -> told.add(id) ? 0 : 1);
        gpu.Snapshot();
        gpu.Push(texture);
        gpu.Push(texture);
        gpu.SnapshotStart();
        gpu.Push(texture);
        gpu.Push(texture);
        gpu.SnapshotStop();
        gpu.Push(texture);
        assertEquals(Arrays.asList(dir + "snapshot.jpg", dir + "snapshot.1.jpg", dir + "snapshot.2.jpg"), told);
        for (String path : told) assertTrue(isJpeg(read(path)));
        assertLines(log(), "Call Texture [64,48]", "Parameter \"snapshot\" [1]", "Callback ^Snapshot 64x48 1101988131",
                "Parameter \"snapshot\" [-1]", "Parameter \"snapshot\" [0]");
        assertEquals(1, log().split("Parameter \"snapshot\" \\[1\\]").length - 1);
    }

    @Test
    public void aCaptureWritesAnMp4ThatAPushWithoutFrameCloses() throws Exception {
        encoder();
        Mreators.Capturer().threaded = false;
        gpu.Capturer(32, 16).Listener((id, caller, values) -> told.add(id) ? 0 : 1);
        int texture = gpu.NewTexture(64, 48);
        gpu.CaptureStart();
        for (int i = 0; i < 3; i++) gpu.Push(texture);
        gpu.CaptureStop();
        gpu.Push(texture);
        assertEquals(Arrays.asList(dir + "capture.mp4", dir + "capture.mp4", dir + "capture.mp4"), told);
        assertEquals(48, read(dir + "capture.mp4").length);
        assertLines(log(), "Call Resize [32,16,0] \"capture\"", "Callback ^Capture 32x16 298778655");
        gpu.CaptureStart();
        gpu.Push(texture);
        assertEquals(dir + "capture.1.mp4", told.get(3));
    }

    @Test
    public void controlsReachTheRendererAsCommandsAndInstructions() throws Exception {
        assertTrue(gpu.Format("IMAGE", "nv21"));
        assertFalse(gpu.Format("image", "YUYV"));
        assertFalse(gpu.Format("audio", "RGBA"));
        gpu.Configurate("exposure", 0.25);
        gpu.Parameter("gain", 2.5);
        gpu.Display(false);
        gpu.DisplaySilent(2);
        gpu.FacerStart();
        gpu.FacerStop();
        gpu.FacerMarking(true);
        gpu.FacerMarking3D(3);
        gpu.FaceshotOn(300);
        gpu.FaceshotOff();
        gpu.RenderStart(true);
        gpu.RenderStart();
        gpu.RenderStop();
        gpu.Mode("beauty");
        assertLines(log(), "Call Parameter [298778895] \"image format\"", "Call Parameter [0.25] \"exposure\"",
                "Parameter \"gain\" [2.5]", "Parameter \"display\" [0]", "Parameter \"display\" [-3]",
                "FacerEnable [1,0]", "FacerEnable [0,0]", "FacerMarking [-1]", "FacerMarking [-3]",
                "Parameter \"faceshot timeout\" [300]", "Parameter \"faceshot warmup\" [10]",
                "Parameter \"faceshot warmup\" [-1]", ".Enable [-1]", ".Enable [1]", ".Enable [0]", "Call Mode \"beauty\"");
        assertFalse(log().contains("YUYV") || log().contains("RGBA"));
    }

    @Test
    public void anInstructionFromAnotherThreadWaitsForTheCommandThatHoldsTheRenderer() throws Exception {
        Thread other = new Thread(() -> gpu.Parameter("gain", 2.5));
        List<Boolean> waiting = new ArrayList<>();
        Mreators.Capturer().threaded = false;
        Mreators.capture.primaryOutput = new Recorder() {
            @Override
            public int OnFrame(byte[] data, int width, int height) {
                other.start();
                try { other.join(300); } catch (InterruptedException e) { }
                return waiting.add(other.isAlive()) ? 1 : 0;
            }
        };
        gpu.Capturer();
        gpu.CaptureStart();
        gpu.Push(gpu.NewTexture(8, 8));
        other.join();
        assertEquals(Arrays.asList(true), waiting);
        assertLines(log(), "Call Dump bytes=96 \"^Capture\"", "Parameter \"gain\" [2.5]");
    }

    @Test
    public void texturesAndObjectsReachTheRendererWithTheirValues() throws Exception {
        gpu.OpenTexture("cam");
        assertEquals(8, gpu.TextureFrame("cam", new byte[8], 2, 1));
        gpu.CloseTexture("cam");
        gpu.OpenObject("box", "3d");
        float[] square = {0, 0, 1, 0, 1, 1, 0, 1};
        gpu.ObjectMesh("box", square, square, new int[]{0, 1, 2, 0, 2, 3, 9});
        gpu.ObjectSize("3d", 4, 3, 2);
        gpu.ObjectAnchor("box", "face");
        gpu.ObjectWindow("box", 0.5f, 0.25f, 1, 2);
        gpu.ObjectRotate("box", 90);
        gpu.ObjectOffset("box", 1, 2);
        gpu.ObjectScalar("box", 3);
        gpu.ObjectReflect("box", 0, 1, 0);
        gpu.ObjectNormal("box", "nose");
        gpu.CloseObject("box", "3d");
        assertLines(log(), ".Texture \"cam\" \"\"", "Call .Texture[] [2,1,298778655] bytes=8 \"cam\"", ".Texture \"cam\" null",
                ".Object \"box\" \"3d\" null [-1]", ".ObjectMesh \"box\" [4,2] [0,1,2,0,2,3,9] [0,0,1,0,1,1,0,1] [0,0,1,0,1,1,0,1]",
                ".ObjectSize \"3d\" [4,3,2]", ".Object@ \"box\" [-1] \"face\"", ".Object# \"box\" [0.5,0.25,1,2]",
                ".Object~ \"box\" [90,0,0] null null", ".Object~ \"box\" null [1,2,0] null", ".Object~ \"box\" null null [3,3,3]",
                ".Reflect \"box\" [0,1,0]", ".Object@ \"box\" [0] \"nose\"", ".Object \"box\" \"3d\" null [0]");
    }

    @Test
    public void theLogGoesToTheFileOrIntoTheFolderGiven() throws Exception {
        gpu.Display(true);
        assertEquals(dir, gpu.LOG(dir));
        gpu.RenderStop();
        assertLines(log(), "Parameter \"display\" [-1]");
        assertFalse(log().contains(".Enable"));
        assertLines(new String(read(dir + "zeroogpu.log")), ".Enable [0]");
        assertTrue(new File(dir + "zeroogpu.log").length() > 0);
    }
}
