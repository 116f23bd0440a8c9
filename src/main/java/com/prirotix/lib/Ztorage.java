/*
 * Builds file names from a directory, a base name, an optional formatted counter and an extension,
 * and writes bytes to the file with that name. The static helpers open, write and close a
 * FileOutputStream. Each helper catches any exception, prints its stack trace and reports failure
 * as null or false. An instance keeps one writer in a field: Create() opens the name that
 * Filename() builds, and the instance Write and Close methods use that writer, so Create() must
 * come first.
 */
package com.prirotix.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Ztorage
	{
	public static boolean Close(FileOutputStream writer)
		{
		try
			{
			writer.flush();
			writer.close();
			return true;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return false;
			}
		}

	public static FileOutputStream Create(String fn)
		{
		try
			{
			File fp = new File(fn);
			if (fp.exists() == false)
				{
				fp.createNewFile();
				}
			return new FileOutputStream(fp);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}

	public static boolean Write(FileOutputStream writer, byte[] data)
		{
		try
			{
			writer.write(data);
			writer.flush();
			return true;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return false;
			}
		}

	public static boolean Write(FileOutputStream writer, ByteArrayOutputStream data)
		{
		return Write(writer, data.toByteArray());
		}

	protected FileOutputStream writer = null;

	public String fn = null;
	public String path = null;
	public String name = null;
	public String num = null;
	public String ext = "";
	public int idx = -1;
	public int limit = -1;

	public void Path(String path)
		{
		this.path = path;
		if (path == null)
			{
			return;
			}
		if (path.equals("") == false && path.endsWith("/") == false)
			{
			this.path += "/";
			}
		}

	public void Name(String name)
		{
		this.name = name;
		}

	public void Index(int idx)
		{
		this.idx = idx;
		}

	public void Indexing(String num, int limit)
		{
		this.num = num;
		this.limit = limit;
		}

	public void Extension(String ext)
		{
		this.ext = ext;
		if (ext.equals(".") == false && ext.startsWith(".") == false)
			{
			this.ext = "." + ext;
			}
		}

	/**
	 * Splits at the last slash and then at the last dot, so "/a/b.c.jpg" gives path "/a/", name
	 * "b.c" and ext ".jpg". With no slash, path becomes null and Filename() later falls back to
	 * the default path. With no dot, ext keeps its earlier value.
	 */
	public void Filename(String fn)
		{
		int i = fn.lastIndexOf("/");
		this.fn = fn;
		if (i < 0)
			{
			path = null;
			}
		else
			{
			path = fn.substring(0, i + 1);
			fn = fn.substring(i + 1);
			}

		i = fn.lastIndexOf(".");
		if (i >= 0)
			{
			ext = fn.substring(i);
			fn = fn.substring(0, i);
			}
		name = fn;
		}

	public String Filename()
		{
		if (name == null)
			{
			return null;
			}

		if (path == null)
			{
			path = Zobject.DefaultPath();
			if (path == null)
				{
				return null;
				}
			}

		// With num "%03d", limit 100 and idx 99, this call adds "099" and idx wraps from 100 to 0.
		// A first call with idx -1 adds no number and only sets idx to 1.
		fn = "";
		if (limit >= 0 && num != null)
			{
			if (idx < 0)
				{
				idx = 1;
				}
			else
				{
				fn = String.format(num, idx++);
				}

			if (limit > 0)
				{
				idx %= limit;
				}
			}
		fn = path + name + fn + ext;
		return fn;
		}

	public boolean Type(String e)
		{
		String t = e.startsWith(".") ? e : "." + e;
		return ext.equalsIgnoreCase(t);
		}

	public FileOutputStream Create()
		{
		writer = Create(Filename());
		return writer;
		}

	public boolean Close()
		{
		if (writer != null)
			{
			return Close(writer);
			}
		return false;
		}

	public boolean Write(byte[] data)
		{
		return Write(writer, data);
		}

	public boolean Write(ByteArrayOutputStream data)
		{
		return Write(writer, data.toByteArray());
		}
	}
