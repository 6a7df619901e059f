/*
 * Shortens long file paths to a length limit for display, treating both slash kinds as separators
 * so Windows and Unix paths are handled alike. format finds the first and last separators, then
 * widens the kept tail backwards one element at a time.
 */
package com.talnoro.utils;

/**
 * Shortens file paths for display by replacing middle directories with "...".
 */
public final class FilePathnameFormatter
{
    private static final String ELLIPSIS = "...";

    private FilePathnameFormatter()
    {
    }

    /**
     * Returns the path unchanged when it has at most maxLen characters. Otherwise keeps the first
     * element (root or drive) and as many trailing elements as fit, e.g.
     * "/home/user/work/ws/a.xml" with 16 gives "/.../ws/a.xml". When even the file name does not
     * fit, returns "..." and the last maxLen - 3 characters.
     */
    public static String format(String path, int maxLen)
    {
        if (path.length() <= maxLen)
        {
            return path;
        }
        int first = X_firstSeparator(path);
        int tail = X_lastIndexOfSeparator(path, path.length() - 1);
        // No separator, or only one, leaves no middle to drop, as in "C:report.txt" or "/a.xml",
        // so the path is cut from the left instead.
        if (first < 0 || tail <= first)
        {
            return ELLIPSIS + path.substring(path.length() - (maxLen - ELLIPSIS.length()));
        }
        String head = path.substring(0, first + 1) + ELLIPSIS;
        // The head and the file name must fit together; path.length() - tail counts the name
        // together with its leading separator.
        if (head.length() + path.length() - tail > maxLen)
        {
            return ELLIPSIS + path.substring(path.length() - (maxLen - ELLIPSIS.length()));
        }
        // Take in earlier elements while they fit and stay after the head.
        int next = X_lastIndexOfSeparator(path, tail - 1);
        // For the example, "/..." plus "/a.xml" is 10 characters; adding "/ws" gives 13, but
        // adding "/work" would give 18, which is over 16, so the loop stops there.
        while (next > first && head.length() + path.length() - next <= maxLen)
        {
            tail = next;
            next = X_lastIndexOfSeparator(path, tail - 1);
        }
        return head + path.substring(tail);
    }

    private static int X_firstSeparator(String path)
    {
        for (int i = 0; i < path.length(); i++)
        {
            if (X_isSeparator(path.charAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    private static int X_lastIndexOfSeparator(String path, int from)
    {
        for (int i = from; i >= 0; i--)
        {
            if (X_isSeparator(path.charAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean X_isSeparator(char c)
    {
        return c == '/' || c == '\\';
    }
}
