/*
 * Holds a context, message and duration and shows the toast when run, so Zobject.Print can post it
 * to a Handler for that handler's thread.
 */
package com.prirotix.lib;

import android.content.Context;
import android.widget.Toast;

// A Toast Wrapper.
final class ToastRunnable implements Runnable {
    private Context context;
    private String message;
    private int duration;

    ToastRunnable(Context context, String message, int duration) {
        super();
        this.context = context;
        this.message = message;
        this.duration = duration;
    }
    @Override
    public final void run() {
        Toast.makeText(context, message, duration).show();
    }
}
