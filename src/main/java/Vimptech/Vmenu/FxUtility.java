package Vimptech.Vmenu;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the config file's values at rest (AES) and decrypts them on the next read. The result
 * is Base64 text, so a value never holds '<' or a line break.
 */
public class FxUtility {

    private static final SecretKeySpec KEY = new SecretKeySpec("TelreTorCfgKey16".getBytes(StandardCharsets.UTF_8), "AES");

    public String EncriptionData(String data) throws Exception {
        return Base64.getEncoder().encodeToString(GetCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public String DecriptionData(String data) throws Exception {
        return new String(GetCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    private static Cipher GetCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
