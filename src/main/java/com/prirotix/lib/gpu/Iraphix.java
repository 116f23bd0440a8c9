package com.prirotix.lib.gpu;

import com.prirotix.lib.media.Iapturer;

/**
 * The renderer's front: formats, snapshot and capture outputs, parameters, faces, textures,
 * objects and rendering, as Graphix sends them to the native gpu.
 */
public interface Iraphix {
    boolean Format(String oi, String RGBAXXXX);
    Iapturer Snapshoter(int width, int height, int depth);
    Iapturer Snapshoter(int width, int height);
    Iapturer Snapshoter();
    Iapturer Capturer(int width, int height, int depth);
    Iapturer Capturer(int width, int height);
    Iapturer Capturer();
    void Configurate(String name, double value);
    void Parameter(String name, double value);
    void Display(boolean on);
    void DisplaySilent(int consecutive);
    void Snapshot();
    void SnapshotStart();
    void SnapshotStop();
    void CaptureStart();
    void CaptureStop();
    void FacerStart();
    void FacerStop();
    void FacerMarking(boolean isShow);
    void FacerMarking3D(int consecutives);
    void FaceshotOn(int timeoutMS, int warmupMS);
    void FaceshotOn(int timeoutMS);
    void FaceshotOn();
    void FaceshotOff();
    void OpenTexture(String name, String path);
    void OpenTexture(String name);
    void CloseTexture(String name);
    int TextureFrame(String name, byte[] bitmap, int width, int height, boolean alpha);
    int TextureFrame(String name, byte[] bitmap, int width, int height);
    int TextureFrame(String name);
    void OpenObject(String name, String style, String resource, int dimensionsIDX);
    void OpenObject(String name, String style, int dimensionsIDX);
    void OpenObject(String name, String style);
    void CloseObject(String name, String style, String resource);
    void CloseObject(String name, String style);
    void ObjectMesh(String name, float[] vertexs, float[] textureuvs, int[] elements);
    void ObjectMesh(String name, float[] vertexns, float[] textureuvs);
    void ObjectSize(String style, int width, int height, int depth);
    void ObjectAnchor(String name, String resource, int reserved);
    void ObjectAnchor(String name, String resource);
    void ObjectWindow(String name, float x, float y, float width, float height);
    void ObjectPose(String name, float[] rotate, float[] offset, float[] zoom);
    void ObjectRotate(String name, float rx, float ry, float rz);
    void ObjectRotate(String name, float rL);
    void ObjectOffset(String name, float x, float y, float z);
    void ObjectOffset(String name, float x, float y);
    void ObjectScalar(String name, float X, float Y, float Z);
    void ObjectScalar(String name, float XYZ);
    void ObjectReflect(String name, float x, float y, float z);
    void ObjectNormal(String name, String resource);
    void RenderStart(boolean autoSwapBuffers);
    void RenderStart();
    void RenderStop();
    String LOG(String path);
}
