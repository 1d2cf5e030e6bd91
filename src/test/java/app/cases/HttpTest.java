package app.cases;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import stubs.GoogleStub;

/** Against stubs/GoogleStub on 127.0.0.1:443, where stubs/hosts points Google's hosts. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpTest extends BridgeTest {
    static HttpsServer stub;

    @BeforeClass public static void startStub() throws Exception {
        stub = GoogleStub.start(System.getProperty("stub.keystore"), System.getProperty("stub.password"), 443);
    }

    @AfterClass public static void stopStub() { stub.stop(0); }

    @Test public void relaysToGoogleHostsOnly() throws Exception {
        b.http("1", "POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=media",
            "{\"Authorization\":\"Bearer t0k\",\"Content-Type\":\"text/plain\"}", "بيان القضية");
        JSONArray r = await("window.__drv(\"1\"");
        assertEquals(200, r.getInt(1));
        JSONObject got = new JSONObject(r.getString(2));
        assertEquals("POST", got.getString("method"));
        assertEquals("/upload/drive/v3/files", got.getString("path"));
        assertEquals("uploadType=media", got.getString("query"));
        assertEquals("Bearer t0k", got.getJSONObject("headers").getString("Authorization"));
        assertEquals("بيان القضية", got.getString("body"));

        b.http("2", "GET", "https://www.googleapis.com/drive/v3/files", "{}", "");
        r = await("window.__drv(\"2\"");
        assertEquals(401, r.getInt(1));
        assertEquals(401, new JSONObject(r.getString(2)).getJSONObject("error").getInt("code"));

        b.http("3", "GET", "https://example.com/drive/v3/files", "{}", "");
        assertEquals("[\"3\",0,\"blocked\"]", await("window.__drv(\"3\"").toString());
    }

    @Test public void badHeadersAreANetworkError() throws Exception {
        b.http("4", "POST", "https://oauth2.googleapis.com/token", "not json", "grant_type=x");
        assertEquals("[\"4\",0,\"neterr\"]", await("window.__drv(\"4\"").toString());
    }
}
