/*
 * Gives a static string comparison that follows the collation rules of the default locale rather
 * than raw char order, through one shared Collator.
 */
package com.talnoro.utils.locale;

import java.text.Collator;

/**
 * Compares strings in the order of the default locale.
 */
public final class LocaleSensitiveStringComparator
{
    /**
     * The Collator is fetched once when the class loads, so a later change of the default locale
     * does not change the order this gives.
     */
    private static final Collator s_collator = Collator.getInstance();

    private LocaleSensitiveStringComparator()
    {
    }

    public static int compare(String s1, String s2)
    {
        return s_collator.compare(s1, s2);
    }
}
