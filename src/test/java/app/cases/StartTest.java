package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(o, args); }
        }
        throw new NoSuchMethodException(name);
    }

    @Test public void startsOnTheActivationPageAndRefusesAWrongCode() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/activate.html", shadowOf(a.webView).getLastLoadedUrl());
        Object act = shadowOf(a.webView).getJavascriptInterface("ActBridge");
        assertEquals(Lic.fmt(Lic.deviceId(a)), call(act, "deviceId"));
        assertTrue(((String) call(act, "deviceId")).matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));

        assertEquals(false, call(act, "activate", "MEUCIQDwrong"));
        assertFalse(a.getSharedPreferences("lic", 0).contains("code"));
        call(act, "proceed");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/activate.html", shadowOf(a.webView).getLastLoadedUrl());
        assertNull(shadowOf(a.webView).getJavascriptInterface("AndroidBridge"));
    }

    @Test public void licenceRules() {
        assertEquals("0A1B-2C3D-4E5F-6789", Lic.fmt("0a1b2c3d4e5f6789"));
        assertEquals("ABCD-EF", Lic.fmt("abcdef"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Lic.valid(a, null));
        assertFalse(Lic.valid(a, ""));
        assertFalse(Lic.valid(a, "not base64 at all!"));
        assertFalse(Lic.valid(a, "MEUCIQC7"));
    }
}
