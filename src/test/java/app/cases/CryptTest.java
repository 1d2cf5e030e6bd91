package app.cases;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;

public class CryptTest extends BridgeTest {
    @Test public void encryptsAndDecryptsWithThePasswordOnly() throws Exception {
        String text = "مذكرة الدفاع في القضية ٤٢";
        b.crypt("1", "enc", text, "كلمة-سر");
        JSONArray enc = await("window.__drv(\"1\"");
        assertEquals(200, enc.getInt(1));
        assertFalse(enc.getString(2).contains("مذكرة"));

        b.crypt("2", "dec", enc.getString(2), "كلمة-سر");
        assertEquals(new JSONArray().put("2").put(200).put(text).toString(), await("window.__drv(\"2\"").toString());

        b.crypt("3", "dec", enc.getString(2), "another");
        assertEquals("[\"3\",500,\"crypt\"]", await("window.__drv(\"3\"").toString());
    }

    @Test public void damagedDataAndUnknownOpsFail() throws Exception {
        b.crypt("4", "dec", "AAAA", "p");
        assertEquals("[\"4\",500,\"crypt\"]", await("window.__drv(\"4\"").toString());
        b.crypt("5", "sign", "x", "p");
        assertEquals("[\"5\",500,\"crypt\"]", await("window.__drv(\"5\"").toString());
    }
}
