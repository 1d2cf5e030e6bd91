package app.cases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class DictationTest extends BridgeTest {
    static final String[] MIC = {android.Manifest.permission.RECORD_AUDIO};

    String micCheck(String id, List<String> installed, List<String> supported) {
        b.micCheck(id);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(new RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(installed).setSupportedOnDeviceLanguages(supported).build());
        ShadowLooper.idleMainLooper();
        return js();
    }

    /** As the system answers request 91, which also ends the pending request. */
    void answerPermission(int grant) {
        Intent d = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, MIC)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 91, Activity.RESULT_OK, d);
    }

    static Bundle results(String text) {
        Bundle r = new Bundle();
        r.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return r;
    }

    @Test public void micCheckTellsWhetherArabicIsOnTheDevice() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        b.micCheck("m0");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__mic(\"m0\",{\"onDevice\":false})", js());

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertEquals("window.__mic(\"m1\",{\"onDevice\":true,\"ar\":\"installed\"})",
            micCheck("m1", Arrays.asList("en-US", "ar_EG"), Arrays.asList("en-US")));
        assertEquals("window.__mic(\"m2\",{\"onDevice\":true,\"ar\":\"downloadable\"})",
            micCheck("m2", Arrays.asList("en-US"), Arrays.asList("ar")));
        assertEquals("window.__mic(\"m3\",{\"onDevice\":true,\"ar\":\"false\"})",
            micCheck("m3", Arrays.asList("en-US"), Arrays.asList("fr-FR")));
    }

    @Test public void onDeviceDictationWaitsForTheMicrophone() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        b.voiceOnDevice("d1");
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(91, asked.requestCode);
        assertArrayEquals(MIC, asked.requestedPermissions);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(js().startsWith("window.__voiceErr(\"d1\","));

        b.voiceOnDevice("d2");
        ShadowLooper.idleMainLooper();
        shadowOf(a).grantPermissions(MIC);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ar-EG", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(r).triggerOnResults(results("الجلسة القادمة"));
        assertEquals("window.__voice(\"d2\",\"الجلسة القادمة\")", js());
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertTrue(js().contains("حزمة العربية"));
    }

    @Test public void systemDictationAnswersTheLastRequest() {
        b.voice("v1");
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(77, started.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());

        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("مرحبا")));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals("window.__voice(\"v1\",\"مرحبا\")", js());

        shadowOf(a).callOnActivityResult(77, Activity.RESULT_CANCELED, null);
        assertEquals("window.__voice(\"v1\",\"مرحبا\")", js());
        shadowOf(a).callOnActivityResult(77, Activity.RESULT_OK, new Intent());
        assertTrue(js().startsWith("window.__voiceErr(\"v1\","));
    }
}
