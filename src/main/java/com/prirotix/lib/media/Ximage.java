/*
 * Writes one raw pixel buffer to an image file. RGBA data goes through a Bitmap to PNG or JPEG,
 * and NV21 data goes through YuvImage to JPEG. Encode picks the path from the file extension and
 * the buffer's bit depth. Quality is a fraction from 0 to 1 and becomes a percent.
 */
package com.prirotix.lib.media;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.prirotix.lib.Zobject;
import com.prirotix.lib.Ztorage;
import com.prirotix.lib.ZyteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

// PNG/JPEG Encode
public class Ximage extends Zobject {

	public static float QUALITY = 0.5f;


	/**
	 * Returns true only when compression and closing both succeed. The file is created even if
	 * compression later fails.
	 */
	public static boolean EncRGBA(String fn, int w,int h, byte[] raw, float quality, Bitmap.CompressFormat compress)
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(raw);
		// raw must hold at least w*h*4 bytes in ARGB_8888 layout, or the copy throws before the
		// file is opened.
		bitmap.copyPixelsFromBuffer(buf);

		FileOutputStream img = Ztorage.Create(fn);
		if (img==null)
			return false;
		
		// For example, quality 0.5 becomes 50. PNG is lossless, so it ignores this value.
		int percent = (int)(100*quality);
		boolean compressed = bitmap.compress(compress, percent, img);

		// Close runs before the && test, so the stream is closed even when compression failed.
		return Ztorage.Close(img) && compressed;
	}
	//--
	public static boolean EncRGBA(String fn, int w,int h, byte[] raw)
	{
		// PNG at full quality; the quality value does not change its output.
		return Ximage.EncRGBA(fn, w, h, raw, 1.0f, Bitmap.CompressFormat.PNG);
	}
	public static boolean EncRGBa(String fn, int w,int h, byte[] raw, float quality)
	{
		return Ximage.EncRGBA(fn, w, h, raw, quality, Bitmap.CompressFormat.JPEG);
	}
	public static boolean EncRGBa(String fn, int w,int h, byte[] raw)
	{
		return Ximage.EncRGBa(fn, w, h, raw, Ximage.QUALITY);
	}


	public static boolean EncNV21(String fn, int w,int h, byte[] nv21, float quality)
	{
		FileOutputStream	jpg	= Ztorage.Create(fn);
		if (jpg==null)
			return false;

		// Null strides mean the planes are packed: each luma row is w bytes, followed by the
		// interleaved chroma.
		YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int percent = (int)(100*quality);
		// The JPEG is built in memory for the whole frame and only then written to the file.
		boolean compressed = yuv.compressToJpeg(new Rect(0, 0, w, h), percent, baos);
		boolean written = Ztorage.Write(jpg, baos);
		return Ztorage.Close(jpg) && compressed && written;
	}
	//--
	public static boolean EncNV21(String fn, int w,int h, byte[] nv21)
	{
		return Ximage.EncNV21(fn, w, h, nv21, Ximage.QUALITY);
	}

	public static boolean Encode(Ztorage fp, ZyteBuffer buf, float quality)
	{
		// The PNG branch always treats the data as RGBA, whatever buf.bits says, and does not use
		// quality.
		if (fp.Type(".png"))
			return EncRGBA	(fp.fn, buf.width, buf.height, buf.data	);
		else
		if (fp.Type(".jpg")
		||	fp.Type(".jpeg"))
		{
			// 12 bits per pixel is taken as NV21 and 32 as RGBA. Any other depth writes nothing
			// and returns false.
			if (buf.bits==12)
				return EncNV21	(fp.fn, buf.width, buf.height, buf.data, quality	);
			else
			if (buf.bits==32)
				return EncRGBa	(fp.fn, buf.width, buf.height, buf.data, quality	);
		}
		else
			return false;
		return false;
	}
};
