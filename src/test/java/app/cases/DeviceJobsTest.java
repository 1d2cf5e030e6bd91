package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Biometrics, share, PDF, links, back and return. */
public class DeviceJobsTest extends BridgeTest {
    Intent started() {
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void biometrics() {
        String info = b.bioInfo();
        assertTrue(info.contains(android.os.Build.MODEL));
        assertTrue(info.contains("جهاز بصمة: "));
        assertTrue(info.contains("نتيجة الفحص"));

        b.bioAuth();
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("window.__bio&&window.__bio(true,'')", js());

        b.bioAuth();
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__bio&&window.__bio(false,'')", js());

        b.bioAuth();
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "مقفل");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__bio&&window.__bio(false,\"مقفل (رمز 7)\")", js());
    }

    @Test public void sharesText() {
        b.share("بيان الجلسة");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("بيان الجلسة", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void savesAPdfToDownloadsAndOffersToSendIt() {
        Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(saved, file);

        b.savePdf("JVBERi0xLjQK", "مذكرة.pdf");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("%PDF-1.4\n", file.toString());
        assertEquals("مذكرة.pdf", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", send.getType());
        assertEquals("تم حفظ الملف في مجلد التنزيلات", ShadowToast.getTextOfLatestToast());

        b.savePdf("%%% not base64", "x.pdf");
        assertNull(started());
        assertEquals("تعذر حفظ الملف", ShadowToast.getTextOfLatestToast());
    }

    @Test public void opensHttpsLinksOutsideTheApp() {
        b.openUrl("https://www.example.com/ruling");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/ruling", view.getDataString());
        b.openUrl("javascript:alert(1)");
        assertNull(started());

        WebViewClient c = shadowOf(a.webView).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request("file:///android_asset/index.html")));
        assertNull(started());
        assertTrue(c.shouldOverrideUrlLoading(a.webView, request("mailto:office@example.com")));
        assertEquals("mailto:office@example.com", started().getDataString());
    }

    @Test public void backKeepsThePageAndReturnTellsHowLongItWasAway() throws Exception {
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());

        ctl.pause().stop();
        Thread.sleep(30);
        ctl.start();
        assertTrue(js().matches("window.__resumed&&window.__resumed\\(\\d+\\)"));
        assertTrue(Long.parseLong(js().replaceAll("\\D", "")) >= 30);
    }
}
