/*
 * Checks that format fits a path into a width by replacing middle directories with ..., keeping
 * the root and as many trailing elements as fit.
 */
package com.talnoro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Shortening of paths for the recently-used menu.
 */
public class FilePathnameFormatterTest
{
    @Test
    public void shortensTheMiddleKeepingRootAndTrailingElements()
    {
        assertEquals("/home/a.xml", FilePathnameFormatter.format("/home/a.xml", 35));
        // With a width of 16, /.../ws/a.xml is 13 characters; adding work/ would make 18, which is
        // too long.
        assertEquals("/.../ws/a.xml", FilePathnameFormatter.format("/home/user/work/ws/a.xml", 16));
        assertEquals("C:\\...\\workspaces\\ws1.gvw",
                     FilePathnameFormatter.format("C:\\Users\\me\\Documents\\workspaces\\ws1.gvw", 25));
        // Not even the file name fits: its end is kept.
        assertEquals("...ame.xml", FilePathnameFormatter.format("/x/averyveryverylongname.xml", 10));
    }
}
