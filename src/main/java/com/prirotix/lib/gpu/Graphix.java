/*
 * Forwards rendering commands to a native GPU library through a handle created in the constructor
 * and kept in gpu. Simple commands go through one-shot Call overloads. Commands with several
 * arguments open an instruction, pass strings and arrays in a fixed order, then close it. Both
 * paths serialize on one mutex and reuse shared argument arrays. Snapshot and capture frames come
 * back through Callback, which copies them into MediaCapture buffers via Dump. A surface must be
 * set with Init before Active can return true.
 */
package com.prirotix.lib.gpu;

import android.view.Surface;

import com.prirotix.lib.Throttle;
import com.prirotix.lib.Zobject;
import com.prirotix.lib.ZyteBuffer;
import com.prirotix.lib.media.Iapturer;
import com.prirotix.lib.media.Mreators;
import com.prirotix.lib.media.MediaCapture;

public class Graphix extends Zobject implements Iraphix {
    static {
        // Runs once when the class loads, so the native library is present before any native
        // method below is called.
        System.loadLibrary("zeroogpu");
    }

    /**
     * True when the bits above the lowest 12 equal the fixed value; such formats are counted at 12
     * bits per pixel.
     */
    private static boolean Is420(int RGBAXXXX) {
        return ((RGBAXXXX >> 12) == 72944);
    }

    private int Bits(int RGBAXXXX) {
        // For other formats the top four bits give bytes per pixel, shifted left by 3 to give
        // bits: a value whose top four bits hold 4 yields 32.
        return (Is420(RGBAXXXX) ? 12 : ((RGBAXXXX >> 28) << 3));
    }

    private native boolean LogFile(String path);
    private native long Create(String name, long version);
    private native int InitSurface(long gpu, Surface nativeWindow, int reserved);
    private native int Call(long gpu, String command, byte[] bytes, double[] numbers, String string);
    /**
     * Returns the handle of a new instruction, which the Java overload stores in instructionQ.
     */
    private native long Instruction(long gpu, String command);

    private native int PassString(long instruction, String value);
    private native int PassBytes(long instruction, byte[] bytes);
    private native int PassIntegers(long instruction, int[] integers);
    private native int PassFloats(long instruction, float[] floats);
    private native int PassDoubles(long instruction, double[] doubles);
    private native int Pass(long instruction, long[] longs);
    private native int EndOfInstruction(long instruction);

    private native String ReturnString(long instruction);
    private native byte[] ReturnBytes(long instruction);
    private native double[] Return(long instruction);

    /**
     * Native handle; 0 means no native instance, which Free and Active check for.
     */
    private long gpu = 0L;
    private Surface surface = null;
    private int width;
    private int height;
    private int format;
    /**
     * Guards every native call on gpu, the shared arg arrays and instructionQ.
     */
    private Throttle mutex = new Throttle(1, 100);
    /**
     * Handle of the instruction being built; nonzero only between Instruction() and
     * EndOfInstruction().
     */
    private long instructionQ = 0L;
    /**
     * Scratch arrays reused across calls, so they are written only after the mutex is taken.
     */
    private double[] arg1 = new double[1];
    private double[] arg2 = new double[2];
    private double[] arg3 = new double[3];
    private double[] arg4 = null;
    /**
     * Set by Snapshoter(); while null, snapshot frames are not copied and Callback prints a hint
     * instead.
     */
    private MediaCapture snapshot = null;
    /**
     * Set by Capturer(); Callback and Push use it only when non-null.
     */
    private MediaCapture capture = null;

    private void Callback(long gpu, String what, long who) {
        // A leading '^' marks a frame message. who packs width in bits 32–47, height in bits 48–63
        // and the format in the low 32 bits: 640x480 arrives as (480 << 48) | (640 << 32) |
        // format. Any other message is only printed with its code.
        if (what.charAt(0) == '^') {
            int width = (int) (who >> 32) & 0xffff;
            int height = (int) (who >> 48) & 0xffff;
            int image = (int) who;
            // Messages starting with "^Capture" go to the capture encoder; every other '^' message
            // goes to the snapshot encoder.
            if (what.startsWith("^Capture")) {
                if (this.capture != null) {
                    // Cleared on each captured frame; Push sets it again before the next
                    // push.
                    this.capture.setBreakWhenIdle(false);
                    Dump(this.capture, width, height, image, what);
                }
                else {
                    Print("!!! Please use Graphix.Capturer() to setup encoder!");
                }
            }
            else if (this.snapshot != null) {
                Dump(this.snapshot, width, height, image, what);
            }
            else {
                Print("!!! Please use Graphix.Snapshoter() to setup encoder!");
            }
        }
        else {
            Print(what + "\n(" + who + ")");
        }
    }

    /**
     * Returns false without a native call when lockFrame gives no buffer. With a null source it
     * uses a throwaway array of width * height * bits / 8 bytes, for example 640 * 480 * 12 / 8 =
     * 460800. The callback message travels on as the option.
     */
    private boolean Dump(MediaCapture source, int width, int height, int image, String option) {
        byte[] data = null;
        int bitsPer = (Is420(image) ? 12 : (image >> 28) << 3);
        if (source == null) {
            data = new byte[(width * height * bitsPer) / 8];
        }
        else {
            ZyteBuffer frame;
            if ((frame = source.lockFrame(width, height, bitsPer)) == null) {
                return false;
            }
            data = frame.data;
        }
        // The native Dump writes into the locked frame's data, so unlockFrame must come after this
        // call and not before it.
        Call(this.gpu, "Dump", data, null, option);
        if (source != null) {
            source.unlockFrame();
        }
        return true;
    }

    /**
     * Takes the mutex and keeps it until EndOfInstruction(). Every call must be paired with it or
     * later calls will wait on the mutex. It waits as long as another thread holds the mutex, since
     * the Pass calls and EndOfInstruction() that follow rely on holding it.
     */
    private long Instruction(String command) {
        while (this.mutex.acquire() == false) {
        }
        // Stores the handle so the Pass overloads and EndOfInstruction() can reach it without an
        // argument.
        return (this.instructionQ = Instruction(this.gpu, command));
    }

    private int Pass(String string) {
        return PassString(this.instructionQ, string);
    }

    private int Pass(int[] ints) {
        return PassIntegers(this.instructionQ, ints);
    }

    private int Pass(float[] floats) {
        return PassFloats(this.instructionQ, floats);
    }

    private int Pass(double[] doubles) {
        return PassDoubles(this.instructionQ, doubles);
    }

    private int EndOfInstruction() {
        int result = EndOfInstruction(this.instructionQ);

        // Cleared before the release, so the next holder of the mutex never sees a finished
        // handle.
        this.instructionQ = 0L;
        this.mutex.release();
        return result;
    }

    /**
     * One-shot commands: each overload holds the mutex only for a single native Call, and returns
     * -1 without calling when the mutex cannot be taken.
     */
    private int Call(String command, String option) {
        int result = -1;

        if (this.mutex.acquire() == false) {
            return result;
        }
        result = Call(this.gpu, command, null, null, option);
        this.mutex.release();
        return result;
    }

    private int Call(String command, double x, String option) {
        int result = -1;

        if (this.mutex.acquire() == false) {
            return result;
        }
        // Written only after the acquire above, because every other writer of arg1 also holds the
        // mutex.
        this.arg1[0] = x;
        result = Call(this.gpu, command, null, this.arg1, option);
        this.mutex.release();
        return result;
    }

    private int Call(String command, double x, double y, String option) {
        int result = -1;

        if (this.mutex.acquire() == false) {
            return result;
        }
        this.arg2[0] = x;
        this.arg2[1] = y;
        result = Call(this.gpu, command, null, this.arg2, null);
        this.mutex.release();
        return result;
    }

    private int Call(String command, double x, double y, double z, String option) {
        int result = -1;

        if (this.mutex.acquire() == false) {
            return result;
        }
        this.arg3[0] = x;
        this.arg3[1] = y;
        this.arg3[2] = z;
        result = Call(this.gpu, command, null, this.arg3, option);
        this.mutex.release();
        return result;
    }

    private int Call(String command, byte[] bytes, double x, double y, double z, String option) {
        int result = -1;

        if (this.mutex.acquire() == false) {
            return result;
        }
        this.arg3[0] = x;
        this.arg3[1] = y;
        this.arg3[2] = z;
        result = Call(this.gpu, command, bytes, this.arg3, option);
        this.mutex.release();
        return result;
    }

    /**
     * Logging is set up before Create. LOG(path) can already take the mutex, because field
     * initializers run before the constructor body. A null path gives the name "GPU". A handle of
     * 0 makes Free and Active return early.
     */
    private long Version(String path) {
        if (Zobject.Zebug) {
            LOG();
        }
        else {
            LOG(Zobject.DefaultPath());
        }
        return (this.gpu = Create(((path == null) ? "GPU" : path), 0L));
    }

    public Graphix(String path) {
        super(Zobject.Zactivity, "~npi.prirotix.gpu");

        Version(path);
    }

    public Graphix() {
        super(Zobject.Zactivity, "~npi.prirotix.gpu");

        Version(null);
    }

    /* Iraphix */
    @Override
    public boolean Format(String oi, String RGBAXXXX) {
        // oi selects the "image format" or "video format" parameter, and RGBAXXXX is matched
        // case-insensitively to a native code. An unknown value for either returns false without a
        // call. Configurate returns nothing, so true only means both names were recognized.
        int format = 0;
        String target = "";

        if (oi.equalsIgnoreCase("image")) {
            target = "image format";
        }
        else if (oi.equalsIgnoreCase("video")) {
            target = "video format";
        }
        else {
            return false;
        }
        if (RGBAXXXX.equalsIgnoreCase("Y")) {
            format = 298844159;
        }
        else if (RGBAXXXX.equalsIgnoreCase("I420")) {
            format = 298778831;
        }
        else if (RGBAXXXX.equalsIgnoreCase("NV12")) {
            format = 298778655;
        }
        else if (RGBAXXXX.equalsIgnoreCase("NV21")) {
            format = 298778895;
        }
        else if (RGBAXXXX.equalsIgnoreCase("RGBA")) {
            format = 1101988131;
        }
        else if (RGBAXXXX.equalsIgnoreCase("BGRA")) {
            format = 1101996291;
        }
        else if (RGBAXXXX.equalsIgnoreCase("ARGB")) {
            format = 1101992496;
        }
        else if (RGBAXXXX.equalsIgnoreCase("ABGR")) {
            format = 1102000656;
        }
        else {
            return false;
        }
        Configurate(target, format);
        return true;
    }

    @Override
    public Iapturer Snapshoter(int width, int height, int depth) {
        // Mreators.Snapshoter() prepares the static Mreators.snapshot, which is taken from there.
        // A resize is sent only when both sizes are positive, so Snapshoter() sends none.
        Mreators.Snapshoter();
        this.snapshot = Mreators.snapshot;
        if ((width > 0) && (height > 0)) {
            Call("Resize", width, height, depth, "snapshot");
        }
        return this.snapshot;
    }
    @Override
    public Iapturer Snapshoter(int width, int height) { return Snapshoter(width, height, 0); }
    @Override
    public Iapturer Snapshoter() { return Snapshoter(0, 0, 0); }

    @Override
    public Iapturer Capturer(int width, int height, int depth) {
        // Same as Snapshoter, but for the capture encoder, with the option "capture" on the
        // resize.
        Mreators.Capturer();
        this.capture = Mreators.capture;
        if ((width > 0) && (height > 0)) {
            Call("Resize", width, height, depth, "capture");
        }
        return this.capture;
    }
    @Override
    public Iapturer Capturer(int width, int height) { return Capturer(width, height, 0); }
    @Override
    public Iapturer Capturer() { return Capturer(0, 0, 0); }

    /**
     * A new non-null surface first releases the old one. Mode runs before this method takes the
     * mutex, since it takes the mutex itself.
     */
    public final boolean Init(Surface surface, String name) {
        if (surface != null) {
            Free();
        }
        if (name != null) {
            Mode(name);
        }
        if (this.mutex.acquire() == false) {
            return false;
        }
        boolean result = false;
        long gpu = this.gpu;

        this.surface = surface;
        // A non-negative native result counts as success. The surface is stored either way.
        if (InitSurface(gpu, surface, 0) >= 0) {
            result = true;
        }
        this.mutex.release();
        Print("Graphix.Init(" + name + ") OK");
        return result;
    }

    public final void Free() {
        // Does nothing without a native handle or a surface. Otherwise it sends "~Surface" and
        // forgets the surface.
        if (this.gpu == 0L) {
            return;
        }
        if (this.surface == null) {
            return;
        }
        Call("~Surface", null);
        this.surface = null;
    }

    public final boolean Active() {
        if (this.gpu == 0L) {
            return false;
        }
        if (this.surface == null) {
            return false;
        }
        // A non-negative result from the native "Active" command means active. It is -1 when the
        // mutex could not be taken.
        return (Call("Active", null) >= 0);
    }

    public final void Mode(String name) {
        Call("Mode", name);
    }

    public final void execute() {
        Call("Execute", null);
    }

    @Override
    public void Configurate(String name, double value) {
        // Sends the name as the option string and the value as one number. If the mutex is busy it
        // returns without sending, while Parameter waits for the mutex and passes both as
        // instruction pieces.
        Call("Parameter", value, name);
    }

    @Override
    public void Parameter(String name, double value) {
        // Pieces are passed name first, then value; the native side reads them in this order.
        Instruction("Parameter");
        this.arg1[0] = value;
        Pass(name);
        Pass(this.arg1);
        EndOfInstruction();
    }

    @Override
    public void Display(boolean on) {
        // -1 turns the display on and 0 turns it off.
        Parameter("display", on ? -1.0 : 0.0);
    }

    @Override
    public void DisplaySilent(int consecutive) {
        // Encodes the count as -consecutive - 1, so 3 becomes -4, and 0 becomes -1, the same as
        // Display(true).
        Parameter("display", -consecutive - 1);
    }

    private void Snapshot(String idx, int value) {
        // Skipped unless a snapshot encoder exists and reports a count above zero. Callers pass +1
        // for one shot, -1 to start and 0 to stop.
        if ((this.snapshot == null) || (this.snapshot.getCount() <= 0)) {
            return;
        }
        // Both a null and an empty idx fall back to the parameter "snapshot".
        if ((idx == null) || idx.equals("")) {
            idx = "snapshot";
        }
        Parameter(idx, value);
    }

    private void Snapshot(String idx) { Snapshot(null, +1); }
    @Override
    public void Snapshot() { Snapshot(null, +1); }

    @Override
    public void SnapshotStart() { Snapshot(null, -1); }

    @Override
    public void SnapshotStop() { Snapshot(null, 0); }

    private void Capture(String idx, int value) {
        // Same guard as Snapshot, but the parameter name is always "capture".
        if ((this.capture == null) || (this.capture.getCount() <= 0)) {
            return;
        }
        Parameter("capture", value);
    }

    @Override
    public void CaptureStart() { Capture(null, -1); }

    @Override
    public void CaptureStop() { Capture(null, 0); }

    public final int NewTexture(int width, int height) {
        // Returns the native result, or -1 when the mutex cannot be taken.
        int texture = -1;

        if (this.mutex.acquire() == false) {
            return texture;
        }
        this.arg2[0] = width;
        this.arg2[1] = height;
        texture = Call(this.gpu, "Texture", null, this.arg2, null);
        this.mutex.release();
        return texture;
    }

    public final void DeleteTexture(int texture) {
        // The texture id travels as a double in arg1.
        Call("~Texture", texture, null);
    }

    public final int Push(int poi) {
        if (this.capture != null) {
            // Re-arms break-when-idle for the next frame; Callback clears it on each captured
            // frame.
            this.capture.breakIfIdle();
            this.capture.setBreakWhenIdle(true);
        }
        return Call("Push#", poi, null);
    }

    public final void Orientation(int full360, int horizontal, int vertical) {
        // The three ints travel as doubles in arg3.
        Call("Orientation", full360, horizontal, vertical, null);
    }

    private void FacerStart(int pushFrames, int global) {
        Instruction("FacerEnable");
        // 1 enables and 0 disables; the second element is always 0.
        Pass(new int[]{pushFrames, 0});
        EndOfInstruction();
    }
    @Override
    public void FacerStart() { FacerStart(1, 0); }
    @Override
    public void FacerStop() { FacerStart(0, 0); }

    private void FacerMarking(int value) {
        // Callers pass -1 to show, 0 to hide, or the negated count for 3D marking, so 2 becomes
        // -2.
        Instruction("FacerMarking");
        Pass(new int[]{value});
        EndOfInstruction();
    }
    @Override
    public void FacerMarking(boolean isShow) { FacerMarking(isShow ? -1 : 0); }
    @Override
    public void FacerMarking3D(int consecutives) { FacerMarking(-consecutives); }

    @Override
    public void FaceshotOn(int timeoutMS, int warmupMS) {
        // Each Parameter call takes and releases the mutex on its own, so another thread's command
        // may run between the two.
        Parameter("faceshot timeout", timeoutMS);
        Parameter("faceshot warmup", warmupMS);
    }
    @Override
    public void FaceshotOn(int timeoutMS) { FaceshotOn(timeoutMS, 10); }
    /**
     * Sets only the warmup, so any earlier timeout stays in place.
     */
    @Override
    public void FaceshotOn() { Parameter("faceshot warmup", 10); }
    /**
     * A warmup of -1 turns face shots off.
     */
    @Override
    public void FaceshotOff() { Parameter("faceshot warmup", -1); }

    /* High-level Instructions */
    @Override
    public void OpenTexture(String name, String path) {
        // Name is passed, then path. CloseTexture sends this same instruction with a null path.
        Instruction(".Texture");
        Pass(name);
        Pass(path);
        EndOfInstruction();
    }
    @Override
    public void OpenTexture(String name) { OpenTexture(name, ""); }
    @Override
    public void CloseTexture(String name) { OpenTexture(name, null); }

    private int TextureFrame(String name, byte[] bitmap, int width, int height, int oi) {
        int used = 0;

        // Returns 0 here when the mutex is busy, unlike the -1 from the Call overloads.
        if (this.mutex.acquire() == false) {
            return used;
        }
        this.arg3[0] = width;
        this.arg3[1] = height;
        this.arg3[2] = oi;
        used = Call(this.gpu, ".Texture[]", bitmap, this.arg3, name);
        this.mutex.release();
        return used;
    }
    @Override
    public int TextureFrame(String name, byte[] bitmap, int width, int height, boolean alpha) {
        // alpha selects the same native code that Format maps to "RGBA"; otherwise the one it maps
        // to "NV12".
        return TextureFrame(name, bitmap, width, height, (alpha ? 1101988131 : 298778655));
    }
    @Override
    public int TextureFrame(String name, byte[] bitmap, int width, int height) {
        return TextureFrame(name, bitmap, width, height, false);
    }
    @Override
    public int TextureFrame(String name) {
        // Sends a null bitmap with zero size under the name.
        return TextureFrame(name, null, 0, 0, false);
    }

    @Override
    public void OpenObject(String name, String style, String resource, int dimensionsIDX) {
        // Pieces go in the order name, style, resource, index. OpenObject(name, style) sends -1
        // and CloseObject sends 0.
        Instruction(".Object");
        int args[] = new int[1];

        args[0] = dimensionsIDX;
        Pass(name);
        Pass(style);
        Pass(resource);
        Pass(args);
        EndOfInstruction();
    }
    @Override
    public void OpenObject(String name, String style, int dimensionsIDX) { OpenObject(name, style, null, dimensionsIDX); }
    @Override
    public void OpenObject(String name, String style) { OpenObject(name, style, null, -1); }
    @Override
    public void CloseObject(String name, String style, String resource) { OpenObject(name, style, resource, 0); }
    @Override
    public void CloseObject(String name, String style) { CloseObject(name, style, null); }

    @Override
    public void ObjectMesh(String name, float[] vertexs, float[] textureuvs, int[] elements) {
        Instruction(".ObjectMesh");
        boolean isElements = (elements != null);
        int args[] = new int[2];
        // Counts are derived with integer division: 8 vertex floats give 4 vertices, and 7
        // elements give 2 triangles, with the remainder dropped. vertexs must be non-null because
        // its length is read.
        args[0] = (vertexs.length >> 1);//per 2 floats has 1 vertexs
        args[1] = (isElements ? (elements.length / 3) : 0);// per 3 intes has 1 tiangles
        Pass(name);
        Pass(args);
        // Elements are passed only when present, so a triangle count of 0 tells the native side
        // that vertices follow the counts directly. Texture UVs always come last.
        if (isElements) {
            Pass(elements);
        }
        Pass(vertexs);
        Pass(textureuvs);
        EndOfInstruction();
    }
    @Override
    public void ObjectMesh(String name, float[] vertexns, float[] textureuvs) {
        ObjectMesh(name, vertexns, textureuvs, null);
    }

    @Override
    public void ObjectSize(String style, int width, int height, int depth) {
        // Style first, then width, height and depth in one int array.
        Instruction(".ObjectSize");
        int args[] = new int[3];

        args[0] = width;
        args[1] = height;
        args[2] = depth;
        Pass(style);
        Pass(args);
        EndOfInstruction();
    }

    @Override
    public void ObjectAnchor(String name, String resource, int reserved) {
        // Here the index goes before the resource, unlike OpenObject. The default index is -1, and
        // ObjectNormal sends 0.
        Instruction(".Object@");
        int args[] = new int[1];

        args[0] = reserved;
        Pass(name);
        Pass(args);
        Pass(resource);
        EndOfInstruction();
    }
    @Override
    public void ObjectAnchor(String name, String resource) { ObjectAnchor(name, resource, -1); }

    @Override
    public void ObjectWindow(String name, float x, float y, float width, float height) {
            // Name, then one float array of x, y, width and height.
            Instruction(".Object#");
            float[] args = new float[4];

        args[0] = x;
        args[1] = y;
        args[2] = width;
        args[3] = height;
        Pass(name);
        Pass(args);
        EndOfInstruction();
    }

    @Override
    public void ObjectPose(String name, float[] rotate, float[] offset, float[] zoom) {
        // Rotate, offset and zoom are always sent in this order. The helpers pass null for the
        // parts they leave out: ObjectOffset(n, 1, 2) sends null, {1, 2, 0}, null.
        Instruction(".Object~");
        Pass(name);
        Pass(rotate);
        Pass(offset);
        Pass(zoom);
        EndOfInstruction();
    }
    @Override
    public void ObjectRotate(String name, float rx, float ry, float rz) {
        ObjectPose(name, new float[]{rx, ry, rz}, null, null);
    }
    @Override
    public void ObjectRotate(String name, float rL) {
        ObjectRotate(name, rL, 0.0F, 0.0F);
    }

    @Override
    public void ObjectOffset(String name, float x, float y, float z) {
        ObjectPose(name, null, new float[]{x, y, z}, null);
    }
    @Override
    public void ObjectOffset(String name, float x, float y) {
        ObjectOffset(name, x, y, 0.0F);
    }
    @Override
    public void ObjectScalar(String name, float X, float Y, float Z) {
        ObjectPose(name, null, null, new float[]{X, Y, Z});
    }
    @Override
    public void ObjectScalar(String name, float XYZ) {
        // One value scales all three axes equally.
        ObjectScalar(name, XYZ, XYZ, XYZ);
    }

    @Override
    public void ObjectReflect(String name, float x, float y, float z) {
        // Name, then the three components in one float array.
        Instruction(".Reflect");
        float[] args = new float[3];

        args[0] = x;
        args[1] = y;
        args[2] = z;
        Pass(name);
        Pass(args);
        EndOfInstruction();
    }
    @Override
    public void ObjectNormal(String name, String resource) {
        ObjectAnchor(name, resource, 0);
    }

    private void Render(int on) {
        Instruction(".Enable");
        // -1 renders with automatic buffer swaps, 1 without them, and 0 stops rendering.
        Pass(new int[]{on});
        EndOfInstruction();
    }
    @Override
    public void RenderStart(boolean autoSwapBuffers) { Render(autoSwapBuffers ? -1 : 1); }
    @Override
    public void RenderStart() { RenderStart(false); }

    @Override
    public void RenderStop() { Render(0); }

    /* Debug Method */
    @Override
    public String LOG(String path) {
        // Returns null when the mutex is busy; otherwise it returns path whatever LogFile returns.
        if (this.mutex.acquire() == false) {
            return null;
        }
        LogFile(path);
        this.mutex.release();
        return path;
    }
}
