package app.cases;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption for AndroidBridge.crypt: AES-256-GCM under a key derived with
 * PBKDF2WithHmacSHA256. "enc" gives base64 of salt (16 bytes), IV (12 bytes) and ciphertext
 * together; "dec" reverses it. Another op, a wrong password or damaged data throws.
 */
class Crypt {
    static final int SALT = 16, IV = 12, ITERATIONS = 100000;

    static String run(String op, String data, String pass) throws Exception {
        if ("enc".equals(op)) {
            SecureRandom r = new SecureRandom();
            byte[] salt = new byte[SALT], iv = new byte[IV];
            r.nextBytes(salt);
            r.nextBytes(iv);
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, pass, salt, iv).doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(ByteBuffer.allocate(SALT + IV + ct.length).put(salt).put(iv).put(ct).array(), Base64.NO_WRAP);
        }
        if ("dec".equals(op)) {
            ByteBuffer b = ByteBuffer.wrap(Base64.decode(data, Base64.DEFAULT));
            byte[] salt = new byte[SALT], iv = new byte[IV], ct = new byte[b.remaining() - SALT - IV];
            b.get(salt).get(iv).get(ct);
            return new String(cipher(Cipher.DECRYPT_MODE, pass, salt, iv).doFinal(ct), "UTF-8");
        }
        throw new IllegalArgumentException("op " + op);
    }

    static Cipher cipher(int mode, String pass, byte[] salt, byte[] iv) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(pass.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
