/*
 * Exercises Password only through its public calls. A text set with setPassword must come back
 * from getEncryptedPassword in another form that isEncrypted accepts, and the String constructor
 * must turn that form back into the same text. The constructor must refuse an unknown algorithm
 * prefix with UnknownAlgorithmException. It must refuse bare text, text that is not Base64, and a
 * sealed value with one bit changed with InvalidPasswordException.
 */
package com.talnoro.utils.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class PasswordTest
{
    @Test
    public void encryptedPasswordDecryptsToThePlainText() throws Exception
    {
        Password password = new Password();
        // The accented character checks that text outside ASCII survives the round trip unchanged.
        password.setPassword("s3cret \u00e9");
        String encrypted = password.getEncryptedPassword();

        assertNotEquals("s3cret \u00e9", encrypted);
        assertTrue(Password.isEncrypted(encrypted));
        assertEquals("s3cret \u00e9", new Password(encrypted).getPlainTextPassword());
    }

    @Test
    public void plainTextIsNotTakenAsEncrypted()
    {
        // The empty string and bare text must both be refused, so isEncrypted cannot treat every
        // value as encrypted.
        assertFalse(Password.isEncrypted(""));
        assertFalse(Password.isEncrypted("s3cret"));
    }

    @Test(expected = UnknownAlgorithmException.class)
    public void unknownAlgorithmIsRefused() throws Exception
    {
        new Password("{DES}c2VjcmV0");
    }

    @Test
    public void malformedValuesAreRefused() throws Exception
    {
        Password password = new Password();
        password.setPassword("s3cret");
        // The test takes the encrypted value to start with "{AES}" and decodes the Base64 that
        // follows it.
        byte[] sealed = Base64.getDecoder().decode(password.getEncryptedPassword().substring("{AES}".length()));
        // Flipping the low bit of the last byte keeps the length and the Base64 form valid, so
        // only a check of the content itself can catch the change.
        sealed[sealed.length - 1] ^= 1;
        String tampered = "{AES}" + Base64.getEncoder().encodeToString(sealed);

        for (String value : new String[] { "s3cret", "{AES}not base64!", "{AES}c2Vj", tampered })
        {
            try
            {
                new Password(value);
                // Reached only when the constructor returned. An AssertionError is not an
                // InvalidPasswordException, so the catch below lets it through and the test fails.
                throw new AssertionError("accepted " + value);
            }
            catch (InvalidPasswordException e)
            {
                // expected
            }
        }
    }
}
