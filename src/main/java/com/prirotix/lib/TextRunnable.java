/*
 * Sets the TextUpdater's text on its view; it is meant to be run through view.post.
 */
package com.prirotix.lib;

final class TextRunnable implements Runnable {
    private TextUpdater updater;

    TextRunnable(TextUpdater updater) {
        super();
        this.updater = updater;
    }

    @Override
    public final void run() {
        updater.view.setText(updater.text);
    }

}
