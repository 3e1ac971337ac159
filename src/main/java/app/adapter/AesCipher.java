/*
 * Encrypts and decrypts strings with AES in CBC mode without padding, using a key and IV cut from
 * the shared FakeActivity.encKey string. Callers encrypt text to raw bytes and pass them through
 * toHex to send them; incoming hex goes to decrypt, which runs fromHex itself. Because the cipher
 * adds no padding, encrypt pads the text with spaces to whole 16-byte blocks, and decrypt returns
 * the bytes with those spaces still on the end. Every call re-initialises the one Cipher instance,
 * so one object must not be used from two threads at once.
 */
package app.adapter;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fendaRia.v4.nbcash.FakeActivity;

public class AesCipher {

    FakeActivity activity = new FakeActivity();

    /**
     * If the transformation is unavailable the exception is only printed, so cipher stays null and
     * the later init call fails inside encrypt or decrypt, which rethrow it with their prefix.
     */
    public AesCipher() {
		/* Instantiate a new encryption and decryption cipher
		   with AES in the CBC mode with no PKCS5 padding */
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

	/*
	 * ----------------------------------------------------------------
	 * --PRIVATE-- ----------------------------------------------------
	 */

    private Cipher cipher;
    private final String secretKey = FakeActivity.encKey;
    /**
     * Characters 5 to 20 of encKey become the 16-byte IV and characters 21 to 36 the 16-byte key
     * (AES-128 when every character encodes to one byte), so encKey must be at least 37 characters
     * long or construction throws.
     */
    private final String iv = secretKey.substring(5, 21);
    private final String key = secretKey.substring(21, 37);
    private final IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
    private final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");

	/*
	 * ----------------------------------------------------------------
	 * --STATIC-- ----------------------------------------------------
	 */

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff maps the signed byte to 0..255, and values below 16 get a leading
            // zero so every byte takes exactly two digits: 10 becomes "0a" and -1 becomes "ff".
            if ((buf[i] & 0xff) < 16) {
                result.append("0");
                result.append(Integer.toHexString(buf[i] & 0xff));
            } else {
                result.append(Integer.toHexString(buf[i] & 0xff));
            }
        }
        return result.toString();
    }

    public static byte[] fromHex(String hex) {
        if (hex == null)
            return null;
        // Input shorter than two characters gives null rather than an empty array.
        if (hex.length() < 2)
            return null;
        // Each byte takes two hex digits, so an odd trailing digit is ignored: "0aff" gives {10,
        // -1}.
        byte[] result = new byte[hex.length() / 2];

        for (int i = 0; i < result.length; i++) {
            String hexByte = hex.substring(i * 2, (i * 2) + 2);
            result[i] = (byte) Integer.parseInt(hexByte, 16);

        }
        return result;
    }

    // Pads with spaces until the encoded bytes reach the next multiple of 16 (a full block is added when already aligned)
    private static String padSpaces(String message) {
        String plainText = message;
        int padding = 0;
        // A message of 5 bytes gets 11 spaces and ends at 16 bytes; a message of 16 bytes gets 16
        // more and ends at 32.
        padding = message.getBytes().length % 16;
        padding = 16 - padding;
        for (int i = 0; i < padding; i++) {
            plainText += " ";
        }
        return plainText;
    }

	/*
	 * ----------------------------------------------------------------
	 * --PUBLIC-- ----------------------------------------
	 */

    public byte[] decrypt(String enmessage) throws Exception {
        if (enmessage == null || enmessage.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Without padding the decoded input must be a multiple of 16 bytes or doFinal fails,
            // and any failure comes back as an Exception prefixed "[decrypt]".
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptedValueBytes = cipher.doFinal(fromHex(enmessage));
            return decryptedValueBytes;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    public byte[] encrypt(String message) throws Exception {
        if (message == null || message.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // Padding has to happen before doFinal because a NoPadding cipher rejects input that
            // is not a whole number of blocks.
            message = padSpaces(message);
            byte[] encryptedValueBytes = cipher.doFinal(message.getBytes());
            return encryptedValueBytes;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
}
