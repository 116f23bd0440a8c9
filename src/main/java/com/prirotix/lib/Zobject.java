/*
 * Base class for debug output and app paths, shared by the library's other classes. Static fields
 * hold the global debug switch, a shared log file, the activity and a cached default directory.
 * Each instance has its own tag, debug level, optional private log stream and, when built with an
 * activity, a context, app directory and toast handler. Print shows toasts, Trace writes to the
 * Android log and LOG appends to a file. All three do nothing unless Zebug is on and the message
 * level is no higher than dbg.
 */
package com.prirotix.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class Zobject {
    /**
     * Master switch; when false, Print, Trace and LOG return at once.
     */
    public static boolean Zebug = false;
    /**
     * Shared log file, opened by the first LOG call from any object that has no private log
     * stream.
     */
    public static FileOutputStream Zog = null;
    public static Activity Zactivity = null;
    public static String Zefaultpath = null;

    public String tag = "Z++";
    /**
     * Messages with a level above dbg are dropped, so level -1 passes whenever dbg is at least -1.
     */
    public int dbg = 0;
    public FileOutputStream log = null;
    protected Zobject self = null; // indicates the encapsulating object in subclasses ...
    protected Context context = null;
    private String path = null;
    /**
     * ToastHandler on the activity's main looper; it stays null for objects built without an
     * activity.
     */
    private Handler printer = null;

    public static String DefaultPath () {
        // Zactivity must be set before the first call; a non-null result is cached in Zefaultpath.
        if (Zefaultpath == null) Zefaultpath = PathToString(DefaultPath(Zactivity));
        return Zefaultpath;
    }

    public static File DefaultPath (Activity activity) {
        return activity.getExternalFilesDir("/");
    }

    // takes a null or a File or a dir
    // returns a path
    public static String PathToString (File path) {
        if (path == null) return null;
        String p = path.getPath();
        // E.g. "/sdcard/app" becomes "/sdcard/app/"; an empty path, or one already ending in a
        // separator, is returned as is.
        if ((p.isEmpty()) || (p.endsWith("/")) || (p.endsWith("\\"))) return p;
        p += "/";
        return p;
    }

    public static void Sleep(int millis) {
        // An interrupt only cuts the sleep short; it is not reported.
        try { Thread.sleep(millis); } catch (Exception e) {}
    }

    public static int Sleep(int millis, int left) {
        // E.g. Sleep(5, 3) sleeps 3 ms and returns 0, while Sleep(5, 0) still sleeps 1 ms and
        // returns -1.
        if (millis > left) millis = left;
        if (millis <= 0) millis = 1;
        Sleep(millis);
        return left - millis;
    }

    public static void Text(TextView view, String text) {
        if (view == null) return;
        if (text == null) return;
        TextUpdater updater = new TextUpdater(view,text);
        updater.start();
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////// simple printing to screen
    //////////////////////////////////////////////////////////////////////////////
    public static void Print(Context context, String text, Handler handler, boolean flash) {
        if (context == null) return;
        if (text == null) return;
        int duration = flash ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG; // else Toast.LENGTH_LONG  = 1
        if (handler == null) {
            // new Handler() attaches to the calling thread's Looper, so this branch needs a thread
            // that has one, such as the UI thread.
            handler = new Handler();
            handler.post(new ToastRunnable(context, text, duration));
        }
        else {
            Message msg = new Message();
            Bundle data = new Bundle();
            // These keys are the ones ToastHandler reads back.
            data.putString("msg", text);
            data.putInt("duration", duration);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public static void Print(Context context, String text, Handler handler) { Print(context, text, handler,true); }

    public void Print(int level, String text, boolean flash) { // level<0: don't check level.
        if (!Zebug) return;
        // Without a context no toast can be shown, so the text goes to the Android log instead.
        if (context == null) {
            Trace(level,text);
            return;
        }
        if (dbg < level) return;
        Print(context, text, printer, flash);
        LOG(level,text);
    }
    public void Print(String text)                 { Print(-1,text,true); }
    public void Print(int level, String text)      { Print(level,text,true); }

    //////////////////////////////////////////////////////////////////////////////
    ////////// simple trace to Log
    //////////////////////////////////////////////////////////////////////////////
    public void Trace(int level, String text) {
        if ((!Zebug) || (text == null)) return;
        if (dbg < level) return;
        Log.d(tag,text);
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////// simple text logging to file.
    //////////////////////////////////////////////////////////////////////////////
    public void LOG(int level, String text) {
        if ((!Zebug) || (text == null)) return;
        if (dbg < level) return;
        try {
            // A private log stream set by LOG(String) takes precedence over the shared Zog file.
            FileOutputStream out = log;
            if (out == null) {
                if (Zog == null) {
                    // Objects built without an activity have no path and log into the default one.
                    File file = new File(((path == null) ? DefaultPath() : path) + "LOG.txt");
                    if (!file.exists()) file.createNewFile();
                    Zog = new FileOutputStream(file);
                }
                out = Zog;
            }
            // Each entry is one line: the tag, ">>>    ", then the text.
            out.write((tag + ">>>    " + text + "\n").getBytes());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String LOG(String logfile) {
        try {
            // Closes any current private log; a null logfile leaves the object writing to the
            // shared Zog file. It returns the file name, or null if opening or closing fails.
            if (log != null) {
                log.close();
                log = null;
            }
            if (logfile != null)
                log = new FileOutputStream(logfile);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return logfile;
    }

    public String LOG() {
        // Opens a private log named after the tag in the app directory, e.g. tag "Z++" gives path
        // + "Z++.txt".
        return LOG(path + tag + ".txt");
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////// construction
    //////////////////////////////////////////////////////////////////////////////
    public Zobject(){
        super();
        // Subclasses can reach the instance through self, as ToastHandler does for its context.
        self = this;
    }

    // sets up the private app directory and the toast printer of the activity
    public Zobject(Activity activity, String tag) {
        super();
        self = this;
        context = activity;
        if (tag != null) this.tag = tag;

        if (context != null) {
            File dir = DefaultPath(activity);
            path = PathToString(dir);
            // Creates the app directory if it does not yet exist, so later log files can be
            // created there.
            if (dir != null) dir.mkdir();
            printer = new ToastHandler(this, activity.getMainLooper());
            // Shows the app directory as a toast when Zebug is on.
            Print(path); // test-bed
        }
    }
}
