/*
 * Hooks for opening, closing and each frame step, each given the renderer and returning a boolean.
 */
package com.prirotix.lib.gpu;

public interface IameraFramer {
    boolean FramerOpen(Iraphix graphix);
    boolean FramerClose(Iraphix graphix);
    boolean OnFrameEnter(Iraphix graphix);
    boolean OnFrame(Iraphix graphix);
    boolean OnFrameExit(Iraphix graphix);
}
