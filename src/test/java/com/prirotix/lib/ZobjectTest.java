package com.prirotix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ZobjectTest extends HostTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printShowsToastsFromAnyThreadAndLogsThem() throws Exception {
        Zobject.Print(activity, "hello", null);
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Zobject.Zebug = true;
        Zobject object = new Zobject(activity, "T");
        Thread worker = new Thread(() -> object.Print("from a worker"));
        worker.start();
        worker.join();
        idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
        assertLines(new String(read(dir + "LOG.txt")), "T>>>    " + dir, "T>>>    from a worker");
    }

    @Test
    public void textIsSetOnTheViewsThread() {
        TextView view = new TextView(activity);
        activity.setContentView(view);
        Zobject.Text(view, "hi");
        await(() -> { idle(); return "hi".contentEquals(view.getText()); });
    }

    @Test
    public void traceAndLogFilesKeepToZebugAndTheLevel() throws Exception {
        Zobject object = new Zobject(activity, "T");
        object.dbg = 1;
        object.LOG(dir + "own.txt");
        object.Trace(0, "hidden");
        object.LOG(0, "hidden");
        Zobject.Zebug = true;
        object.Trace(1, "seen");
        object.Trace(2, "too deep");
        object.LOG(1, "kept");
        object.LOG(2, "too deep");
        object.LOG(null);
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("seen", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals("T>>>    kept\n", new String(read(dir + "own.txt")));
        assertTrue(object.LOG().endsWith("/T.txt"));
    }
}
