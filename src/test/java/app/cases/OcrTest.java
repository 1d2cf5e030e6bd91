package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class OcrTest extends BridgeTest {
    WebResourceResponse fetch(WebViewClient c, String url) {
        return c.shouldInterceptRequest(a.ocrWebView, request(url));
    }

    @Test public void queuesUntilTheHiddenPageLoadsAndPassesTheAnswerOn() throws Exception {
        b.ocr("7", "iVBORw0KGgo=");
        ShadowLooper.idleMainLooper();
        assertEquals("https://appassets.local/ocr/ocr.html", shadowOf(a.ocrWebView).getLastLoadedUrl());
        assertNull(shadowOf(a.ocrWebView).getLastEvaluatedJavascript());

        WebViewClient c = shadowOf(a.ocrWebView).getWebViewClient();
        c.onPageFinished(a.ocrWebView, "https://appassets.local/ocr/ocr.html");
        assertEquals("window.runOcr(\"7\",\"iVBORw0KGgo=\")", shadowOf(a.ocrWebView).getLastEvaluatedJavascript());

        WebResourceResponse page = fetch(c, "https://appassets.local/ocr/ocr.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.runOcr"));
        assertEquals(404, fetch(c, "https://appassets.local/ocr/missing.js").getStatusCode());
        assertNull(fetch(c, "https://example.com/ocr/ocr.html"));

        Object ocrBridge = shadowOf(a.ocrWebView).getJavascriptInterface("OcrBridge");
        ((MainActivity.OcrBridge) ocrBridge).done("7", "صحيفة الدعوى");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__ocr(\"7\",'done',\"صحيفة الدعوى\")", js());
    }
}
