package app.cases;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Behind the gate: the activity as Robolectric creates it, and a Bridge on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    ActivityController<MainActivity> ctl;
    MainActivity a;
    MainActivity.Bridge b;

    @Before public void create() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        b = a.new Bridge();
    }

    String js() { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    /** A page's request for this url, as a WebViewClient gets it. */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** The arguments of the latest call into the page. */
    JSONArray args() throws Exception {
        String j = js();
        return new JSONArray("[" + j.substring(j.lastIndexOf('(') + 1, j.length() - 1) + "]");
    }

    /** Idles the main looper until the page is called with this prefix, as a worker thread answers. */
    JSONArray await(String prefix) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (js() != null && js().startsWith(prefix)) return args();
        }
        fail("no " + prefix + " but " + js());
        return null;
    }
}
