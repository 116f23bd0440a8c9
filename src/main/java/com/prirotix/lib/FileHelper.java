/*
 * Builds output file paths from a directory, a base name and an extension, optionally numbered,
 * and wraps opening, writing and closing a FileOutputStream. setPath splits a path into those
 * parts, and setFormat picks the number format and wrap. Each nextPath call then builds the next
 * full path, falling back to the app's default directory. The static helpers print any exception
 * and report it as null or false instead of throwing.
 */
package com.prirotix.lib;

import java.io.File;
import java.io.FileOutputStream;

public final class FileHelper {
    public String fullPath = null;
    public String directory = null;

    private String baseName = null;
    private String format = null;
    private String extension = "";

    private int index = -1;
    private int wrap  = -1;

    final public static boolean close(FileOutputStream file) {
        try {
            file.flush();
            file.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    final public static FileOutputStream open(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) file.createNewFile();
            return new FileOutputStream(file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    final public static boolean write(FileOutputStream file, byte[] data) {
        try {
            file.write(data);
            file.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A mod of 0 turns on numbered names in nextPath without wrapping the index; a positive mod
     * wraps it, and a negative one leaves names unnumbered.
     */
    final public void setFormat(String format,int mod) { this.format = format; this.wrap = mod; }

    final public void setPath (String path) {    // removes default extension if any
        int sepIdx = path.lastIndexOf("/");
        fullPath = path;
        if (sepIdx < 0) directory = null;
        else {
            // E.g. "/a/b/img.png" gives directory "/a/b/", baseName "img" and extension ".png";
            // the slash stays on the directory.
            directory = path.substring(0, sepIdx + 1);
            path = path.substring(sepIdx + 1);
        }
        int extIdx = path.lastIndexOf(".");
        if (extIdx >= 0) { // a predefined extension exists
            extension = path.substring(extIdx);
            path = path.substring(0, extIdx);
        }
        baseName = path;
    }

    final public String nextPath() {
        if (baseName == null) return null;
        if (directory == null) { directory = Zobject.DefaultPath(); if (directory == null) return null; }

        fullPath = "";
        if (wrap >= 0) if (format != null) {
            // The first call yields the bare name; with format "_%03d" and wrap 3 the calls give
            // img, img_001, img_002, img_000, img_001.
            if (index < 0) index = 1;
            else fullPath = String.format(format, index++);
            if (wrap > 0) index %= wrap;
        }
        fullPath = directory + baseName + fullPath + extension;
        return fullPath;
    }

    final public boolean hasExtension(String ext) {
        // The dot is optional and case is ignored, so "PNG" matches ".png".
        if (!ext.startsWith(".")) ext = "." + ext;
        return extension.equalsIgnoreCase(ext);
    }
}
