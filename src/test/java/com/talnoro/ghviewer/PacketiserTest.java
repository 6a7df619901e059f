/*
 * Tests Packetiser, which cuts incoming text into commands at a separator. parse returns whether a
 * complete command is ready. A trailing fragment is held back until a later chunk completes it. An
 * empty chunk yields nothing.
 */
package com.talnoro.ghviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketiserTest
{
    @Test
    public void splitsCommandsAndJoinsOneCutAcrossChunks()
    {
        Packetiser pack = new Packetiser("\n");
        // Two full commands come out; "DB_CO" has no separator yet, so it is held back and not
        // returned.
        assertTrue(pack.parse("CURR_TIME\nRESTART\nDB_CO"));
        assertEquals("CURR_TIME", pack.getNextCommand());
        assertEquals("RESTART", pack.getNextCommand());
        assertNull(pack.getNextCommand());
        assertFalse(pack.hasMoreCommands());

        assertTrue(pack.parse("NN_STR\n"));
        // The held fragment and the new chunk join into one command: "DB_CO" + "NN_STR".
        assertEquals("DB_CONN_STR", pack.getNextCommand());
        assertFalse(pack.parse(""));
    }
}
