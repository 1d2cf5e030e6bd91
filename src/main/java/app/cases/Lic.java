package app.cases;

import android.content.Context;
import android.provider.Settings;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence check. An activation code is the maker's SHA256withECDSA signature over
 * deviceId(), in base64; only the public half of the maker's P-256 key is held here.
 */
class Lic {
    static final String PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhXgGKhbkI3PtbVxQE3mY1JGRYUERrRMVUn1gLJcCMeHTYuHsUJO/PhA8DEs+tjystTPL2lI6rf2nz8joVEbTcg==";

    /** The first 16 hex digits of SHA-256 over ANDROID_ID; a null id hashes as empty. */
    static String deviceId(Context c) {
        String a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((a == null ? "" : a).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Upper case, in dash-separated groups of four: "0a1b2c3d" gives "0A1B-2C3D". */
    static String fmt(String id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i += 4) {
            if (i > 0) sb.append('-');
            sb.append(id, i, Math.min(i + 4, id.length()));
        }
        return sb.toString().toUpperCase();
    }

    /** A null, empty or malformed code gives false. */
    static boolean valid(Context c, String code) {
        if (code == null || code.isEmpty()) return false;
        try {
            PublicKey k = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(android.util.Base64.decode(PUBLIC_KEY, android.util.Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k);
            s.update(deviceId(c).getBytes("UTF-8"));
            return s.verify(android.util.Base64.decode(code.trim(), android.util.Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
