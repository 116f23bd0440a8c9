package com.prirotix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;

public class ZtorageTest extends HostTest {
    @Test
    public void ztorageNumbersNamesThatWrapAtTheLimitAndWritesFiles() throws Exception {
        Ztorage fp = new Ztorage();
        fp.Name("shot");
        fp.Extension("png");
        fp.Indexing("%02d", 3);
        assertEquals(dir + "shot.png", fp.Filename());
        assertEquals(dir + "shot01.png", fp.Filename());
        assertEquals(dir + "shot02.png", fp.Filename());
        assertEquals(dir + "shot00.png", fp.Filename());
        fp.Create();
        assertTrue(fp.Write("abc".getBytes()));
        assertTrue(fp.Close());
        assertEquals(dir + "shot01.png", fp.fn);
        assertEquals("abc", new String(read(fp.fn)));
        assertTrue(fp.Type("PNG"));
        assertFalse(fp.Type(".jpg"));
    }

    @Test
    public void fileHelperSplitsPathsAndNumbersNamesThatWrap() throws Exception {
        FileHelper names = new FileHelper();
        names.setPath("img.JPG");
        names.setFormat("_%03d", 2);
        assertTrue(names.hasExtension("jpg"));
        assertFalse(names.hasExtension(".png"));
        assertEquals(dir + "img.JPG", names.nextPath());
        assertEquals(dir + "img_001.JPG", names.nextPath());
        assertEquals(dir + "img_000.JPG", names.nextPath());
        FileOutputStream file = FileHelper.open(names.nextPath());
        assertTrue(FileHelper.write(file, "xyz".getBytes()));
        assertTrue(FileHelper.close(file));
        assertEquals("xyz", new String(read(dir + "img_001.JPG")));
    }
}
