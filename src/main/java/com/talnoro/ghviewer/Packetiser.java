/*
 * Splits a stream of text chunks into delimiter-terminated commands. Each parse call appends a
 * chunk to a buffer and queues every complete command in arrival order. It keeps any unterminated
 * tail in the buffer for the next call. Commands are then drained one at a time with
 * getNextCommand or all at once with getAllCommands, and undrained commands stay queued across
 * parse calls.
 */
package com.talnoro.ghviewer;

import java.util.ArrayList;

public class Packetiser
{

    // buffer of comamnds
    private ArrayList       m_commands     = new ArrayList();

    // command delimiter
    private String          m_delimiter    = null;

    // temp buffer
    private StringBuffer    m_cmdBuffer    = new StringBuffer();

    public Packetiser(String delimiter)
    {
        m_delimiter = delimiter;
    }

    public boolean parse(String rawData)
    {
        // Empty or null input adds nothing but still reports whether earlier commands are waiting.
        if(rawData == null || rawData.length() == 0)
            return !m_commands.isEmpty();

        // append the raw data to the buffer of commands
        m_cmdBuffer.append(rawData);


        // split treats the delimiter as a regular expression, while endsWith and the length count
        // treat it literally, so they agree only for a delimiter without regex metacharacters;
        // split also drops trailing empty strings.
        String[] cmds = m_cmdBuffer.toString().split(m_delimiter);

        int length = 0;
        for(int i = 0; i < cmds.length; i++)
        {
            m_commands.add(cmds[i]);
            // Counts the characters consumed: each command plus one delimiter. Example: buffer
            // "aXYXYbXYXYc" with "XYXY" gives a, b, c and length 15.
            length += cmds[i].length() + m_delimiter.length();
        }

        // if the buffer doesn't end with the delimiter, then the last
        // command hasn't arrived yet so remove it.
        if(!m_cmdBuffer.toString().endsWith(m_delimiter))
        {
            // The tail has no delimiter after it, so it is taken back off the queue and out of the
            // count. In the example, "c" is removed, the length drops to 10, and the buffer keeps
            // "c".
            length -= ((String)m_commands.remove(m_commands.size() - 1)).length() + m_delimiter.length();
        }

        // remove the processed commands except the last (non-terminated)...
        m_cmdBuffer.delete(0, length);

        return !m_commands.isEmpty();
    }

    public boolean hasMoreCommands()
    {
        return !m_commands.isEmpty();
    }

    public String getNextCommand()
    {
        if(m_commands.isEmpty())
            return null;

        // Removes from the front, so commands come out in the order they completed.
        return (String)m_commands.remove(0);
    }

    public ArrayList getAllCommands()
    {
        // Returns a copy and empties the queue, so later parse calls do not affect the returned
        // list.
        ArrayList cmds = new ArrayList(m_commands);
        m_commands.clear();
        return cmds;
    }

    /**
     * Demo: the second parse ("third ") completes nothing, so it prints nothing. The third parse
     * yields "third command" and "fourth command", and the last one joins "f" with "ifth command".
     */
    public static void main(String argv[])
    {
        String dl = "XYXY";
        Packetiser pack = new Packetiser(dl);

        if(pack.parse("first command" + dl + "second command" + dl))
        {
            String cmd = null;
            while((cmd = pack.getNextCommand()) != null)
            {
                System.out.println(cmd);
            }

            System.out.println("------------------");
        }

        if(pack.parse("third "))
        {
            String cmd = null;
            while((cmd = pack.getNextCommand()) != null)
            {
                System.out.println(cmd);
            }

            System.out.println("------------------");
        }

        if(pack.parse("command" + dl + "fourth command" + dl + "f"))
        {
            String cmd = null;
            while((cmd = pack.getNextCommand()) != null)
            {
                System.out.println(cmd);
            }

            System.out.println("------------------");
        }

        if(pack.parse("ifth command" + dl))
        {
            String cmd = null;
            while((cmd = pack.getNextCommand()) != null)
            {
                System.out.println(cmd);
            }

            System.out.println("------------------");
        }
    }

}
