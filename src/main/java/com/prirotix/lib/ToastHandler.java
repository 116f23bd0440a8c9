package com.prirotix.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// This ToastMaking handler only works if the UI thread has not ended.

final class ToastHandler extends Handler {
    private Zobject owner;
    ToastHandler(Zobject object, Looper looper) {
        super(looper);
        owner = object;
    }
    /**
     * Reads the keys set by Zobject.Print and shows the toast with the owner's context through
     * self.
     */
    public final void handleMessage(Message msg) {
        String text = msg.getData().getString("msg");
        int dur = msg.getData().getInt("duration");
        Toast.makeText(owner.self.context, text, dur).show();
    }
}
