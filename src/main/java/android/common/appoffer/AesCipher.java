/*
 * Encrypts and decrypts strings with AES under a key derived from a password string, and passes
 * ciphertext around as uppercase hex. Both public methods run the password through deriveKey, so
 * the same password gives the same 128-bit key on each side. decrypt parses exactly the hex that
 * toHexString produces.
 */
package android.common.appoffer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static String encrypt(String s, String s1) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The password and the plaintext become bytes in the platform default charset, so decrypt
        // needs the same charset to restore the text.
        byte abyte0[] = deriveKey(s.getBytes());
        byte abyte1[] = s1.getBytes();
        SecretKeySpec secretkeyspec = new SecretKeySpec(abyte0, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, secretkeyspec);
        return toHexString(cipher.doFinal(abyte1));
    }

    private static byte[] deriveKey(byte abyte0[]) throws NoSuchAlgorithmException {

        KeyGenerator keygenerator = KeyGenerator.getInstance("AES");
        SecureRandom securerandom = SecureRandom.getInstance("SHA1PRNG");
        // The SHA1PRNG generator is seeded with the password before it produces any output, so the
        // generated key depends on the password and decrypt can rebuild it from the same string.
        securerandom.setSeed(abyte0);
        keygenerator.init(128, securerandom);
        return keygenerator.generateKey().getEncoded();
    }

    public static String decrypt(String s, String s1) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte abyte0[] = deriveKey(s.getBytes());
        // Each byte takes two hex digits, so an input of odd length loses its last character.
        int i = s1.length() / 2;
        byte abyte1[] = new byte[i];
        for (int j = 0; j < i; j++) {

            // For "FF", Integer.valueOf returns 255 and byteValue wraps it to -1.
            abyte1[j] = Integer.valueOf(s1.substring(2 * j, 2 * j + 2), 16).byteValue();
        }

        SecretKeySpec secretkeyspec = new SecretKeySpec(abyte0, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, secretkeyspec);
        byte abyte2[] = cipher.doFinal(abyte1);
        return new String(abyte2);
    }

    private static String toHexString(byte abyte0[]) {

        if (abyte0 == null) {

            return "";
        }
        StringBuffer stringbuffer = new StringBuffer(abyte0.length * 2);
        for (int i = 0; i < abyte0.length; i++) {

            byte byte0 = abyte0[i];
            // Shift binds tighter than &, so the high nibble is (byte0 >> 4) & 0xf. For byte -1
            // both nibbles are 15, which gives "FF".
            stringbuffer.append("0123456789ABCDEF".charAt(0xf & byte0 >> 4)).append("0123456789ABCDEF".charAt(byte0 & 0xf));
        }

        return stringbuffer.toString();
    }
}
