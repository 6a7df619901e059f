/*
 * Builds blank padding and wraps text into indented lines for plain-text output.
 */
package com.talnoro.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text layout helpers.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * @return a string of n spaces.
     */
    public static String blankString(int n)
    {
        return " ".repeat(n);
    }

    /**
     * Wraps text at spaces into lines of at most width characters. Lines after the first start
     * with indent. The first line keeps the text's own spacing; a word longer than a line is
     * left whole.
     */
    public static Iterable<String> blockFormat(String text, int width, String indent)
    {
        List<String> lines = new ArrayList<String>();
        String prefix = "";
        String rest = text;
        // Each pass cuts one line at the last space within reach; for "aa bb cc" with width 5 and
        // indent "  ", the lines are "aa bb" and then "  cc".
        while (prefix.length() + rest.length() > width)
        {
            int room = width - prefix.length();
            int cut = rest.lastIndexOf(' ', room);
            // A cut at 0 or none at all means there is no usable space in reach, i.e. a long word,
            // so the line ends at the next space after it, or the rest stays whole when no space
            // follows.
            if (cut <= 0)
            {
                cut = rest.indexOf(' ', Math.max(room, 1));
                if (cut < 0)
                {
                    break;
                }
            }
            lines.add(prefix + rest.substring(0, cut));
            rest = rest.substring(cut + 1).stripLeading();
            prefix = indent;
        }
        lines.add(prefix + rest);
        return lines;
    }
}
