/*
 * Feeds camera preview frames into an OpenGL texture and hands each one to the graphics object
 * gpu. Start() needs an open camera and an active gpu. Open() picks a camera and preview size and
 * calls Start(). surfaceChanged() runs after Preview() registers this object on a SurfaceHolder;
 * it initialises gpu on that surface and calls Start() again. Each frame reaches
 * onFrameAvailable(), which latches it, sends the camera's orientation once per opening and pushes
 * the texture to gpu.
 */
package com.prirotix.lib.gpu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirotix.lib.Zobject;

import java.io.IOException;

public class Gamera extends Zobject implements Iamera, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener
	{
	public static final int CAMERA_FACES = 2;

	public static final int CAMERA_OK = 792;

	public Graphix gpu = null;

	public Gamera(String version)
		{
		super(Zobject.Zactivity, null);

		// Permission: android 6.0+
		if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(Zobject.Zactivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
			// CAMERA_OK is the request code for this request; if the permission is refused,
			// Camera.open throws and Open() returns null.
			ActivityCompat.requestPermissions(Zobject.Zactivity, new String[]{Manifest.permission.CAMERA}, CAMERA_OK);
			}

		// create opengl graphic
		Greators.Graphix(version);
		gpu = Greators.gpu;

		// create default screen orientation
		for (int i = 0; i < CAMERA_FACES; ++i)
			{
			orientated[i] = false; // de-activated
			orientations[i] = 0;
			aspects[i] = 1;
			}

		// The defaults turn the back camera (selection 0) by 90 degrees and the front camera
		// (selection 1) by 270, both with aspect 1.
		Orientation(90, 1, 0);
		Orientation(270, 1, 1);
		}

	protected int texture = -1;
	protected SurfaceTexture surfaceTexture = null;

	protected boolean Start()
		{
		if (Active() == false)
			{
			return false;
			}

		if (texture >= 0)
			{
			gpu.DeleteTexture(texture);
			}
		// The texture is rebuilt at the current preview size on every start, so a new size from
		// Open() or a new surface from surfaceChanged() gets a matching texture.
		texture = gpu.NewTexture(size[0], size[1]);
		if (texture < 0)
			{
			return false;
			}

		// Frames then arrive through onFrameAvailable(). The previous surface texture is released.
		if (surfaceTexture != null)
			{
			surfaceTexture.release();
			}
		surfaceTexture = new SurfaceTexture(texture);
		surfaceTexture.setOnFrameAvailableListener(this);
		try
			{
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
			return true;
			}
		catch (IOException e)
			{
			e.printStackTrace();
			return false;
			}
		}

	protected boolean Stop()
		{
		if (camera == null)
			{
			return false;
			}

		camera.stopPreview();
		if (texture >= 0 && gpu.Active())
			{
			gpu.DeleteTexture(texture);
			}
		texture = -1;
		return true;
		}

	//----------------------------------------------------------------------------------
	// Graphic functions

	protected String mode = "";

	public Iraphix Mode(String mode)
		{
		this.mode = mode;
		return gpu;
		}

	public void Preview(SurfaceView surface)
		{
		Preview(surface.getHolder());
		}

	public void Preview(SurfaceHolder surface)
		{
		surface.addCallback(this);
		}

	protected boolean[] orientated = new boolean[CAMERA_FACES];
	protected int[] orientations = new int[CAMERA_FACES];
	protected int[] aspects = new int[CAMERA_FACES];

	public void Orientation(int orientation, int aspect, int selection)
		{
		// mark de-activated, initial this gpu-orientate
		orientated[selection] = false;
		orientations[selection] = orientation;
		aspects[selection] = aspect;
		}

	public void Orientation(int orientation, int aspect)
		{
		// This applies to the camera now selected in size[2]. Because orientated is cleared, the
		// next frame sends the new values to gpu.
		Orientation(orientation, aspect, size[2]);
		}

	public void Orientation(int orientation)
		{
		Orientation(orientation, 1, size[2]);
		}

	//----------------------------------------------------------------------------------
	// Camera functions

	protected Camera camera = null;
	protected int[] size = new int[]{0, 0, 0}; // { width, height, selection }
	protected float[] fpsr = new float[]{1.0f, 30.0f}; // FPS Range: { FPS_min, FPS_max }

	public int[] Open(int w, int h, int selection)
		{
		if (camera != null)
			{
			// While a camera is open, the requested size and selection are ignored until Close().
			return size;
			}

		int facing = -1; // default
		// The selection is stored even when opening fails. Values other than 0 and 1 leave facing
		// at -1 and go straight to the default camera.
		size[2] = selection; // selected camera
		switch (selection)
			{
			case 0:
				facing = Camera.CameraInfo.CAMERA_FACING_BACK;
				break;

			case 1:
				facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
				break;
			}

		// open camera; Camera.open throws when a camera is missing, in use or not permitted
		if (facing >= 0)
			{
			try
				{
				camera = Camera.open(facing); // open the selected camera
				}
			catch (RuntimeException e)
				{
				camera = null;
				}
			}
		if (camera == null)
			{
			Print("[" + selection + "]-Facing camera not found, opening default...");
			try
				{
				camera = Camera.open(); // open default camera
				}
			catch (RuntimeException e)
				{
				camera = null;
				}
			if (camera == null)
				{
				return null;
				}
			}

		// camera parameters
		Camera.Parameters param = camera.getParameters();

		// With no earlier size, the start is the preferred video size; if there is none and no
		// size was requested either, 1280x720 is assumed. A requested area then picks the
		// supported size whose area is strictly nearer to it. For example, a request for 1920x1080
		// (2073600) after 1280x720 (921600) starts at a gap of 1152000, and a supported 1920x1080
		// wins with a gap of 0. With no request and a size already known, that size is kept.
		int area = w * h;
		int best = size[0] * size[1];
		if (best == 0) // no previous size
			{
			Camera.Size preferred = param.getPreferredPreviewSizeForVideo();
			if (preferred != null)
				{
				size[0] = preferred.width;
				size[1] = preferred.height;
				best = size[0] * size[1];
				}
			else if (area == 0)
				{
				// suppose 1280x720
				w = 1280;
				h = 720;
				area = w * h;
				}
			}
		if (area > 0) // setup preview-size
			{
			best = Math.abs(best-area);
			for (Camera.Size supported : param.getSupportedPreviewSizes())
				{
				int delta = Math.abs(supported.width * supported.height - area);
				if (delta < best)
					{
					size[0] = supported.width;
					size[1] = supported.height;
					best = delta;
					}
				}
			}
		param.setPreviewSize(size[0], size[1]);

		// preview hints
		param.setRecordingHint(true);
		camera.setParameters(param);

		// preview fps-range
		int[] fps = new int[2];
		param.getPreviewFpsRange(fps);
		// The camera reports the range scaled by 1000, so 30000 becomes 30.0.
		fpsr[0] = fps[0] * 0.001f;
		fpsr[1] = fps[1] * 0.001f;

		Print(String.format("Camera: %dx%d {%.2f~%.2f/\"}", size[0], size[1], fpsr[0], fpsr[1]));

		orientated[selection] = false;
		Start();
		return size;
		}

	public int[] Open(int selection)
		{
		return Open(0, 0, selection);
		}

	public int[] Open(int w, int h)
		{
		return Open(w, h, size[2]);
		}

	public int[] Open()
		{
		return Open(0, 0, size[2]);
		}

	protected int switching = -1;

	public int[] Switch(int w, int h)
		{
		if (switching == 0)
			{
			gpu.DisplaySilent(1);
			}
		gpu.Snapshot(); // capture a picture

		// While switching is 1, onFrameAvailable() drops every frame from the camera being closed
		// and reopened.
		switching = 1;
		Close(); // close the current camera

		size[2] += 1; // next camera
		// Wraps the selection, so 1 becomes 2 and then 0.
		while (size[2] >= CAMERA_FACES) // rotate to next camera
			{
			size[2] -= CAMERA_FACES;
			}

		Open(w, h, size[2]);
		switching = 0;
		return size;
		}

	public int[] Switch()
		{
		return Switch(0, 0);
		}

	public void Close()
		{
		// Stop() returns false only when no camera is open, so release() never runs on null.
		if (Stop())
			{
			camera.release();
			camera = null;
			}
		}

	public boolean Active()
		{
		if (camera == null)
			{
			return false;
			}

		return gpu.Active(); // keep graphic attached
		}

	//----------------------------------------------------------------------------------
	// Iamera
	public Zobject Iamera()
		{
		return this;
		}

	//----------------------------------------------------------------------------------
	// Prirotix
	public String LOG(String fn)
		{
		return gpu.LOG(fn);
		}

	//----------------------------------------------------------------------------------
	// Callback functions

	SurfaceHolder holder = null;
	int hFmt = 0;
	int hWidth = 0;
	int hHeight = 0;

	public void surfaceCreated(SurfaceHolder holder)
		{
		}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		// Repeated callbacks for the same holder, format and size are ignored, so gpu is not set
		// up again for nothing.
		if (this.holder == holder && hFmt == format && hWidth == width && hHeight == height)
			{
			return; // already changed
			}
		surfaceDestroyed(this.holder); // destroy old surface

		this.holder = holder;
		hFmt = format;
		hWidth = width;
		hHeight = height;

		gpu.Init(holder.getSurface(), mode);
		// Clearing mode keeps onFrameAvailable() from applying it a second time; a later Mode()
		// call is applied on the next frame.
		mode = null;

		// If gpu is active after Init(), Start() recreates the texture and SurfaceTexture for the
		// new surface.
		Start();
		}

	public void surfaceDestroyed(SurfaceHolder holder)
		{
		if (this.holder == null)
			{
			return;
			}
		this.holder = null;
		hFmt = 0;
		hWidth = 0;
		hHeight = 0;

		if (gpu.Active() == false)
			{
			return;
			}

		gpu.Free();
		}

	public void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
		if (switching == 1)
			{
			return; // switching, ignore all frames
			}

		if (gpu.Active() == false)
			{
			return; // surfaceDestroyed() first, then this.
			}

		if (mode != null) // call-once
			{
			gpu.Mode(mode);
			mode = null;
			}
		surfaceTexture.updateTexImage(); // latch the latest frame into the texture

		int selection = size[2];
		if (orientated[selection] == false)
			{
			gpu.Orientation(orientations[selection], aspects[selection], -selection); // negative, means orientation of the texture
			orientated[selection] = true;
			}
		gpu.Push(texture); // send out the texture
		}
	}
