/*
 * Reverses GHMessageEncrypt: the input is read as two-digit hex pairs, each shifted back by one in
 * alternating directions and prepended, so the output reverses the pair order. Empty, odd-length
 * or non-hex input yields INVALID_MESSAGE. main prints the result for exactly one argument,
 * otherwise a usage line.
 */
package com.talnoro.ghviewer.client.applicationconfig;

public class GHMessageDecrypt
{
    public static final String INVALID_MESSAGE = "Error: Invalid message format.";

    public static void main (String p_args[])
    {
        String out = "Usage: GHMessageDecrypt <message>";

        if (p_args.length == 1)
        {
            out = decrypt (p_args[0]);
        }

        System.out.println (out);
    }

    public static String decrypt(String message)
    {
        String out = "";
        int l = message.length();

        if (l == 0 || (l % 2) != 0)
        {
            out = INVALID_MESSAGE;
        }
        else
        {
            try
            {
                // The pair count's parity picks the first shift to match the encoder's last
                // character; e.g. "4142" gives 'B' then 'A', so "AB".
                boolean odd = ((l / 2) % 2) != 0;

                for (int i = 0; i < l; i = i + 2)
                {
                    int mod = odd ? -1 : 1;

                    odd = !odd;

                    int value = Integer.parseInt(message.substring(i, i + 2), 16);

                    out = (char)(value + mod) + out;
                }
            }
            catch (NumberFormatException e)
            {
                out = INVALID_MESSAGE;
            }
        }

        return out;
    }
}
