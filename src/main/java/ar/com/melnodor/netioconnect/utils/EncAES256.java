package ar.com.melnodor.netioconnect.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the key stored in a programming file (claveenc): AES-256/ECB/PKCS5Padding whose key is
 * the SHA-256 of the given key's UTF-8 bytes; the text is UTF-8.
 */
public class EncAES256 {

    private SecretKeySpec llave;

    public void addLlave(String clave) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(clave.getBytes(StandardCharsets.UTF_8));
            llave = new SecretKeySpec(hash, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hex text to bytes; text that is not hex gives an empty array.
     */
    public byte[] hexToByte(String hex) {
        if (hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] datos = new byte[hex.length() / 2];
        for (int i = 0; i < datos.length; i++) {
            int alto = Character.digit(hex.charAt(2 * i), 16);
            int bajo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (alto < 0 || bajo < 0) {
                return new byte[0];
            }
            datos[i] = (byte) (alto * 16 + bajo);
        }
        return datos;
    }

    /**
     * The decrypted text, or "" when the key is wrong or the data is not a whole cipher text.
     */
    public String dencDatos(byte[] datos) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, llave);
            return new String(cipher.doFinal(datos), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
