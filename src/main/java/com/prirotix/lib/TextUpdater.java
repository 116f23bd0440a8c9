/*
 * Thread whose only job is to post a TextRunnable to the view, so the text is set on the view's
 * own thread rather than the caller's.
 */
package com.prirotix.lib;

import android.widget.TextView;

// updates a view with text string

final class TextUpdater extends Thread {
    final TextView  view;
    final String    text;

    TextUpdater(TextView view, String text) {
        super();
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        view.post(new TextRunnable(this));
    }
}
