/*
 * Checks that an entire string matches a pattern, compiling the pattern on every call and turning
 * syntax errors into the checked RegExpException.
 */
package com.talnoro.fieldactions.validate.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches text against regular expressions (java.util.regex syntax).
 */
public final class RegExpEngine
{
    private RegExpEngine()
    {
    }

    /**
     * @return true if the whole text matches the expression
     * @throws RegExpException if the expression is not valid
     */
    public static boolean matches(String regex, String text) throws RegExpException
    {
        try
        {
            // Pattern.matches anchors both ends, so "a+" matches "aa" but not "baa".
            return Pattern.matches(regex, text);
        }
        catch (PatternSyntaxException e)
        {
            throw new RegExpException("Invalid regular expression: " + regex, e);
        }
    }
}
