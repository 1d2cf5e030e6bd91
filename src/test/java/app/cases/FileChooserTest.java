package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FileChooserTest extends BridgeTest {
    final List<Uri[]> answers = new ArrayList<>();

    /**
     * Stands in for the device's WebView provider, which Robolectric lacks: parseResult gives the
     * data's uri for RESULT_OK, else null, as the provider does.
     */
    @Before public void provider() throws Exception {
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (p, m, args) -> m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
                && args[1] != null && ((Intent) args[1]).getData() != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
            (p, m, args) -> m.getName().equals("getStatics") ? statics : null);
        Field f = WebViewFactory.class.getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        f.set(null, provider);
    }

    Intent choose() {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> cb = answers::add;
        assertTrue(shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, cb, params));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(78, started.requestCode);
        return started.intent;
    }

    @Test public void answersThePagesFileInputOnce() {
        choose();
        Uri picked = Uri.parse("content://media/external/images/media/12");
        shadowOf(a).callOnActivityResult(78, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        Intent chooser = choose();
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri photo = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        shadowOf(a).callOnActivityResult(78, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(1));

        choose();
        choose();
        assertNull(answers.get(2));
        shadowOf(a).callOnActivityResult(78, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
        assertEquals(4, answers.size());
    }
}
