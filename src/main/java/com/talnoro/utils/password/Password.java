/*
 * Converts a password between plain text and a "{AES}"-prefixed string. Plain text is set directly
 * or recovered by the String constructor, which matches the prefix pattern, checks the algorithm
 * name and decrypts the body. getEncryptedPassword goes the other way: it derives the IV from the
 * plain bytes, seals them with AES/GCM and prefixes the Base64 result. Both directions share the
 * fixed key, IV length and tag size, so output of getEncryptedPassword always decrypts here.
 * isEncrypted lets callers tell stored text from plain text before choosing a constructor.
 */
package com.talnoro.utils.password;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A database password, kept in plain text for connecting and stored encrypted.
 * <p>
 * The stored form is "{AES}" followed by Base64 of a 12-byte IV and the AES/GCM cipher text.
 * The key is fixed in this class, so this hides passwords in files; it does not protect them
 * from anyone holding the code. The IV is derived from the password (HMAC-SHA256), so one
 * password always gives the same text and a saved workspace does not look changed.
 */
public class Password
{
    private static final String ALGORITHM = "AES";
    /**
     * Group 1 is the algorithm name between braces and group 2 the rest of the text. DOTALL lets
     * the body span line breaks, so matches() fails only when the brace prefix is missing.
     */
    private static final Pattern s_format = Pattern.compile("\\{([A-Za-z0-9]+)\\}(.*)", Pattern.DOTALL);
    /**
     * Sixteen bytes, so the cipher runs as AES-128; the same key also feeds the HMAC that derives
     * the IV.
     */
    private static final SecretKeySpec s_key = new SecretKeySpec(new byte[] {
        0x1E, 0x05, 0x60, 0x16, 0x5F, 0x25, 0x3B, 0x59, 0x48, 0x5B, 0x7F, 0x53, 0x0E, 0x7E, 0x69, 0x24
    }, ALGORITHM);
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to the cipher text, so sealed output is always the plain byte
     * length plus 16.
     */
    private static final int TAG_BITS = 128;

    /**
     * Starts empty, so a Password made with the no-argument constructor encrypts the empty string
     * until setPassword is called.
     */
    private String m_password = "";

    public Password()
    {
    }

    /**
     * @param encrypted a value written by {@link #getEncryptedPassword()}.
     * @throws UnknownAlgorithmException when the value names another algorithm.
     * @throws InvalidPasswordException when the value is not in the stored form or does not decrypt.
     */
    public Password(String encrypted) throws InvalidPasswordException, UnknownAlgorithmException
    {
        Matcher matcher = s_format.matcher(encrypted);
        if (!matcher.matches())
        {
            throw new InvalidPasswordException("Not an encrypted password");
        }
        // The name comparison is case-sensitive: "{aes}..." passes the pattern but is reported as
        // an unknown algorithm.
        if (!ALGORITHM.equals(matcher.group(1)))
        {
            throw new UnknownAlgorithmException("Unknown password algorithm: " + matcher.group(1));
        }
        m_password = X_decrypt(matcher.group(2));
    }

    /**
     * @return true when the text has the "{ALGORITHM}" prefix of an encrypted password; plain
     *         text, including "", gives false.
     */
    public static boolean isEncrypted(String text)
    {
        // Only the prefix shape is checked, so "{DES}abc" and "{AES}" followed by garbage also
        // give true.
        return s_format.matcher(text).matches();
    }

    public void setPassword(String plain)
    {
        m_password = plain;
    }

    /**
     * @return the plain text.
     */
    public String getPlainTextPassword()
    {
        return m_password;
    }

    public String getEncryptedPassword()
    {
        try
        {
            byte[] plain = m_password.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(s_key);
            // The 32-byte HMAC is cut to its first 12 bytes. Equal passwords therefore get equal
            // IVs and equal output.
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, s_key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            // Layout is IV then cipher text with tag. For "abc": 12 + (3 + 16) = 31 bytes, which
            // Base64 turns into 44 characters. The empty password gives 12 + 16 = 28 bytes, or 40
            // characters.
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return "{" + ALGORITHM + "}" + Base64.getEncoder().encodeToString(out);
        }
        catch (GeneralSecurityException e)
        {
            // AES/GCM and HmacSHA256 are in every JDK.
            throw new IllegalStateException(e);
        }
    }

    private static String X_decrypt(String body) throws InvalidPasswordException
    {
        try
        {
            byte[] in = Base64.getDecoder().decode(body);
            // A body of 12 bytes or fewer holds no tag at all. Lengths 13 to 27 get past this
            // check but fail the tag check below.
            if (in.length <= IV_LENGTH)
            {
                throw new InvalidPasswordException("Encrypted password too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes of the decoded input, mirroring the layout
            // built in getEncryptedPassword.
            cipher.init(Cipher.DECRYPT_MODE, s_key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // doFinal verifies the tag before returning, so altered bytes or text sealed under
            // another key raise a GeneralSecurityException here.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            throw new InvalidPasswordException("Malformed encrypted password", e);
        }
    }
}
