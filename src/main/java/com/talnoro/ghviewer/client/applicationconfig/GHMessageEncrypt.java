/*
 * Turns each argument into two-hex-digit codes, walking characters from last to first and adding
 * one at even indexes and subtracting one at odd ones. main prints each result as a ready-made
 * decrypt call beside its plain text.
 */
package com.talnoro.ghviewer.client.applicationconfig;

public class GHMessageEncrypt
{
    public static void main(String[] p_args)
    {
        if (p_args.length == 0)
        {   
            System.out.println("Usage: GHMessageEncrypt \"<messages>\"");
            return;
        }
        
        for (int i = 0; i < p_args.length; i++)
        {
            String toEnc = p_args[i];
            String encstr = encrypt(toEnc);
            System.out.println("GHMessageDecrypt.decrypt(\"" + encstr + "\"); // " + toEnc);
        }
    }
    
    public static String encrypt(String toEnc)
    {
        String out = "";
        
        for (int c = toEnc.length() - 1; c >= 0; c--)
        {
            // E.g. "AB": 'B' at index 1 becomes 65, "41", then 'A' at index 0 becomes 66, "42",
            // giving "4142".
            int mod = (c % 2 == 0) ? 1 : -1;
            out += padString(Integer.toHexString(toEnc.charAt(c) + mod));
        }
        
        return out;
    }

    private static String padString(String p_str)
    {
        String out = p_str;
        
        // A one-digit code gets a leading zero, since decrypt reads fixed pairs.
        if (p_str.length() == 1)
        {
            out = "0" + p_str;
        }
        
        return out;
    }
}
