/*
 * Hosts a full-screen WebView interface and gives its JavaScript native services through bridge
 * objects. onCreate builds the main WebView and shows an activation page unless the stored code
 * passes Lic.valid; startApp then adds the AndroidBridge interface and loads the main page. Bridge
 * methods are called off the UI thread, so most post to the UI thread before touching views.
 * Results go back by evaluating window-level callbacks such as __ocr, __drv, __voice, __voiceErr,
 * __mic and __bio, keyed by the caller's id. OCR runs in a second hidden WebView that queues jobs
 * until its page loads. File-chooser, camera, speech and permission results return through
 * onActivityResult and onRequestPermissionsResult, which read fields set by the calls that started
 * them.
 */
package app.cases;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Main WebView, created in onCreate; every result sent back to JavaScript is evaluated in this
     * view, so it must exist before any bridge call answers.
     */
    WebView webView;
    /**
     * Hidden OCR page, created lazily by ensureOcr on the first ocr() call and kept for the life
     * of the activity.
     */
    WebView ocrWebView;
    /**
     * Container for both WebViews; ensureOcr attaches the OCR view only once this is set.
     */
    FrameLayout root;
    /**
     * Pending file-chooser callback from onShowFileChooser, held until request 78 returns and then
     * answered and cleared.
     */
    ValueCallback<Uri[]> fileChooserCallback;
    SpeechRecognizer speechRecognizer;
    /**
     * Id of the latest voice() request, read back in onActivityResult for request 77; a second
     * call before the result arrives overwrites it.
     */
    String voiceId = "";
    /**
     * Id parked while the RECORD_AUDIO request (code 91) is pending, then consumed in
     * onRequestPermissionsResult.
     */
    String pendingVoice = "";
    /**
     * Main-looper handler that runs only the 12-second stop timer in startOnDevice, so clearing
     * all of its messages cancels just that timer.
     */
    android.os.Handler micHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * MediaStore row created before the chooser opens so the camera has a known output;
     * onActivityResult deletes it when it was not used.
     */
    Uri camUri;

    /**
     * Becomes true once the OCR page finishes loading and is never reset.
     */
    boolean ocrReady = false;
    /**
     * Jobs stored as {id, base64} pairs while the OCR page is still loading; they are read and
     * written only on the UI thread.
     */
    java.util.ArrayList<String[]> ocrQ = new java.util.ArrayList<>();

    /**
     * Both arguments pass through JSONObject.quote, so any text becomes a valid JS string literal;
     * for example, the id a"b becomes "a\"b". The OCR page must already be loaded, or
     * window.runOcr is not there to receive the call.
     */
    void runOcrJob(String id, String b64) {
        ocrWebView.evaluateJavascript("window.runOcr(" + org.json.JSONObject.quote(id) + "," + org.json.JSONObject.quote(b64) + ")", null);
    }

    /**
     * Idempotent: later calls return at once, so only one OCR WebView and one asset interceptor
     * ever exist.
     */
    void ensureOcr() {
        if (ocrWebView != null) return;
        ocrWebView = new WebView(this);
        // Zero alpha and a 2x2 size keep the page attached to the window but out of sight.
        ocrWebView.setAlpha(0f);
        if (root != null) root.addView(ocrWebView, new FrameLayout.LayoutParams(2, 2));
        WebSettings s = ocrWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File access is off; this page gets its assets only through the intercepted host below.
        s.setAllowFileAccess(false);
        ocrWebView.addJavascriptInterface(new OcrBridge(), "OcrBridge");
        ocrWebView.setWebViewClient(new WebViewClient() {
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, android.webkit.WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"appassets.local".equals(u.getHost())) return null;
                String path = u.getPath();
                if (path == null) return null;
                // AssetManager paths are relative, so the leading slash from the URL must be
                // removed.
                if (path.startsWith("/")) path = path.substring(1);
                try {
                    java.io.InputStream in = getAssets().open(path);
                    // Only two suffixes get a specific type; a file ending in .json, for example,
                    // is served as application/octet-stream.
                    String mime = path.endsWith(".html") ? "text/html" : (path.endsWith(".js") ? "text/javascript" : "application/octet-stream");
                    android.webkit.WebResourceResponse r = new android.webkit.WebResourceResponse(mime, "utf-8", in);
                    java.util.HashMap<String,String> h = new java.util.HashMap<>();
                    // The wildcard CORS header lets scripts read these asset responses even when
                    // the request counts as cross-origin.
                    h.put("Access-Control-Allow-Origin", "*");
                    r.setResponseHeaders(h);
                    return r;
                } catch (Exception e) {
                    // An asset that is missing or unreadable gets an empty 404 instead of null, so
                    // the request for this host ends here and is never sent to the network.
                    return new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", new java.util.HashMap<String,String>(), new java.io.ByteArrayInputStream(new byte[0]));
                }
            }
            // When the page finishes, queued jobs run in arrival order and the queue is emptied;
            // later jobs skip the queue because ocrReady is now true.
            @Override public void onPageFinished(WebView v, String u) {
                ocrReady = true;
                for (String[] j : ocrQ) { runOcrJob(j[0], j[1]); }
                ocrQ.clear();
            }
        });
        // This load goes through shouldInterceptRequest above and so is served from assets.
        ocrWebView.loadUrl("https://appassets.local/ocr/ocr.html");
    }

    /**
     * The alarm id is the request code, so the same id always resolves to the same PendingIntent.
     * PendingIntent matching ignores extras, which lets cancel use empty title and text.
     * FLAG_UPDATE_CURRENT swaps in the new extras when an id is scheduled again.
     */
    PendingIntent pend(int id, String t, String tx) {
        Intent i = new Intent(MainActivity.this, AlarmReceiver.class);
        i.putExtra("id", id);
        i.putExtra("title", t);
        i.putExtra("text", tx);
        return PendingIntent.getBroadcast(MainActivity.this, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Called by the OCR page's script on a background thread. Each event is forwarded on the UI
     * thread to the main page as window.__ocr(id, kind, payload); for example, done("7","abc")
     * becomes window.__ocr("7",'done',"abc").
     */
    class OcrBridge {
        @JavascriptInterface
        public void progress(final String i, final String e) {
            runOnUiThread(new Runnable() { public void run() {
                webView.evaluateJavascript("window.__ocr(" + JSONObject.quote(i) + ",'progress',"+JSONObject.quote(e)+")", null);
            }});
        }
        @JavascriptInterface
        public void done(final String i, final String t) {
            runOnUiThread(new Runnable() { public void run() {
                webView.evaluateJavascript("window.__ocr(" + JSONObject.quote(i) + ",'done',"+JSONObject.quote(t)+")", null);
            }});
        }
        @JavascriptInterface
        public void fail(final String i, final String e) {
            runOnUiThread(new Runnable() { public void run() {
                webView.evaluateJavascript("window.__ocr(" + JSONObject.quote(i) + ",'fail',"+JSONObject.quote(e)+")", null);
            }});
        }
    }

    /**
     * Exposed to the main page as AndroidBridge only after startApp succeeds; asynchronous methods
     * take an id that is passed back so the page can match each reply to its request.
     */
    class Bridge {
        @JavascriptInterface
        public void ocr(final String id, final String b64) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    ensureOcr();
                    if (ocrReady) runOcrJob(id, b64);
                    else ocrQ.add(new String[]{id, b64});
                } catch (Exception e) {
                    // Any failure while setting up the OCR view is reported to the page as a
                    // 'fail' event with the fixed detail NATIVE.
                    webView.evaluateJavascript("window.__ocr(" + JSONObject.quote(id) + ",'fail','NATIVE')", null);
                }
            }});
        }
        @JavascriptInterface
        public void askNotif() {
            runOnUiThread(new Runnable() { public void run() {
                // The runtime notification permission exists only from API 33. Request code 5 is
                // not handled in onRequestPermissionsResult and goes to the super implementation.
                if (android.os.Build.VERSION.SDK_INT >= 33)
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 5);
            }});
        }
        /**
         * Replaces the whole reminder set. Every id stored in prefs "rem" is cancelled first, then
         * the new list is scheduled. Only future ones are stored, as a comma list such as
         * "3,7,12". If anything throws partway, for example bad JSON or a missing field, the loop
         * stops, and the list is stored with the alarms set before the error.
         */
        @JavascriptInterface
        public void setReminders(String json) {
            SharedPreferences sp = getSharedPreferences("rem", Context.MODE_PRIVATE);
            StringBuilder ids = new StringBuilder();
            try {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Splitting an empty stored string yields one empty element, which the length
                // check skips, so a first run cancels nothing.
                for (String s : sp.getString("ids", "").split(",")) {
                    if (s.length() > 0) am.cancel(pend(Integer.parseInt(s), "", ""));
                }
                JSONArray a = new JSONArray(json);
                long now = System.currentTimeMillis();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    long at = o.getLong("at");
                    // A reminder due in the past is dropped.
                    if (at <= now) continue;
                    int id = o.getInt("id");
                    // setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire at the wall-clock time
                    // "at", in milliseconds, even while the device is idle.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                        pend(id, o.getString("title"), o.getString("text")));
                    if (ids.length() > 0) ids.append(",");
                    ids.append(id);
                }
            } catch (Exception ignored) {}
            // Runs after the catch as well, so the stored list always matches the alarms that were
            // actually set.
            sp.edit().putString("ids", ids.toString()).apply();
        }

        /**
         * Common reply path for crypt and http: the id and body are quoted, and the numeric code
         * is inserted as is, so drvBack("a",200,"ok") evaluates window.__drv("a",200,"ok").
         */
        private void drvBack(final String id, final int code, final String body) {
            runOnUiThread(new Runnable() { public void run() {
                webView.evaluateJavascript("window.__drv(" + JSONObject.quote(id) + "," + code + "," + JSONObject.quote(body) + ")", null);
            }});
        }

        @JavascriptInterface
        public void crypt(final String id, final String op, final String data, final String pass) {
            // Runs on its own thread so the work never blocks the UI thread; any exception turns
            // into status 500 with the fixed body "crypt" and no detail.
            new Thread(new Runnable() { public void run() {
                try { drvBack(id, 200, Crypt.run(op, data, pass)); }
                catch (Exception e) { drvBack(id, 500, "crypt"); }
            }}).start();
        }

        @JavascriptInterface
        public void http(final String id, final String method, final String url, final String headersJson, final String body) {
            // Network I/O runs on a new thread because Android forbids it on the main thread;
            // status 0 in the reply means the URL was refused or the request threw.
            new Thread(new Runnable() { public void run() {
                try {
                    // The JS side can trigger this: only Google API hosts are allowed.
                    if (!(url.startsWith("https://oauth2.googleapis.com/") || url.startsWith("https://www.googleapis.com/"))) {
                        drvBack(id, 0, "blocked"); return;
                    }
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod(method);
                    c.setConnectTimeout(20000);
                    c.setReadTimeout(40000);
                    // Headers must arrive as a JSON object whose values are read as strings;
                    // malformed JSON throws and is reported as "neterr".
                    JSONObject h = new JSONObject(headersJson);
                    for (java.util.Iterator<String> it = h.keys(); it.hasNext(); ) {
                        String k = it.next();
                        c.setRequestProperty(k, h.getString(k));
                    }
                    // A body is written only when it is non-empty; setDoOutput must come before
                    // getOutputStream.
                    if (body != null && body.length() > 0) {
                        c.setDoOutput(true);
                        OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                    }
                    int code = c.getResponseCode();
                    // From 400 up, the body is read from the error stream, which can be null; in
                    // that case the reply has an empty body but keeps the real status, such as
                    // 404.
                    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    if (is != null) {
                        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                        is.close();
                    }
                    // The response is decoded as UTF-8 whatever charset the server declares.
                    drvBack(id, code, bo.toString("UTF-8"));
                } catch (Exception e) {
                    drvBack(id, 0, "neterr");
                }
            }}).start();
        }

        @JavascriptInterface
        public void share(final String text) {
            runOnUiThread(new Runnable() { public void run() {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(i, "مشاركة البيان"));
            }});
        }
        @JavascriptInterface
        public void savePdf(final String b64, final String name) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // MediaStore.Downloads needs API 29, so older devices only get an explanatory
                    // toast.
                    if (android.os.Build.VERSION.SDK_INT < 29) {
                        Toast.makeText(MainActivity.this, "الحفظ كملف يحتاج أندرويد 10 أو أحدث", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Any failure from here on, including invalid Base64, a failed insert or a
                    // failed write, ends in the catch-block toast.
                    byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download");
                    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    OutputStream os = getContentResolver().openOutputStream(u);
                    os.write(data);
                    os.close();
                    Toast.makeText(MainActivity.this, "تم حفظ الملف في مجلد التنزيلات", Toast.LENGTH_LONG).show();
                    // Offer to send the saved file right away
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_STREAM, u);
                    // The read grant lets the receiving app open the content URI the file was just
                    // written to.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(i, "إرسال الملف"));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "تعذر حفظ الملف", Toast.LENGTH_LONG).show();
                }
            }});
        }
        @JavascriptInterface
        public void voice(final String id) {
            runOnUiThread(new Runnable() { public void run() {
                // Stored before launching so onActivityResult can tag the recognizer's answer with
                // this request's id.
                voiceId = id;
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
                i.putExtra(RecognizerIntent.EXTRA_PROMPT, "تكلم الآن");
                try {
                    // Request code 77 selects the speech branch in onActivityResult; when no
                    // activity can handle recognition, the page gets __voiceErr at once instead.
                    startActivityForResult(i, 77);
                } catch (ActivityNotFoundException e) {
                    sendToJs("__voiceErr", id, "خدمة الإملاء الصوتي غير متاحة على الموبايل. اضغط على خانة الكتابة واستخدم ميكروفون الكيبورد.");
                }
            }});
        }
        @JavascriptInterface
        public String bioInfo() {
            String r = "أندرويد " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ") ، الجهاز: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            try {
                boolean fp = getPackageManager().hasSystemFeature("android.hardware.fingerprint");
                r += "\nجهاز بصمة: " + fp;
            } catch (Throwable ignored) {}
            try {
                android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                r += "\nقفل شاشة مفعّل: " + km.isDeviceSecure();
            } catch (Throwable ignored) {}
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                try {
                    android.hardware.biometrics.BiometricManager bm = getSystemService(android.hardware.biometrics.BiometricManager.class);
                    int code;
                    // API 30 uses the authenticator-specific check; API 29 has only the
                    // no-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        code = bm.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    } else {
                        code = bm.canAuthenticate();
                    }
                    // The raw canAuthenticate result is appended as a number, with a legend in the
                    // label text.
                    r += "\nنتيجة الفحص (٠ تعني جاهزة، ١١ لا توجد بصمة مسجلة، ١٢ لا يوجد حساس، ١ خلل مؤقت): " + code;
                } catch (Throwable e) {
                    r += "\nتعذر فحص البصمة: " + e.getClass().getSimpleName();
                }
            }
            return r;
        }
        @JavascriptInterface
        public void bioAuth() {
            runOnUiThread(new Runnable() { public void run() {
                // BiometricPrompt exists only from API 28.
                if (android.os.Build.VERSION.SDK_INT < 28) {
                    webView.evaluateJavascript("window.__bio&&window.__bio(false,'البصمة تحتاج أندرويد ٩ أو أحدث.')", null);
                    return;
                }
                try {
                    android.hardware.biometrics.BiometricPrompt.Builder b = new android.hardware.biometrics.BiometricPrompt.Builder(MainActivity.this)
                        .setTitle("فتح التطبيق")
                        .setNegativeButton("استخدم الرقم السري", getMainExecutor(), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface d, int w) {
                                webView.evaluateJavascript("window.__bio&&window.__bio(false,'')", null);
                            }
                        });
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        try {
                            // Biometrics only, weak or strong
                            b.setAllowedAuthenticators(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
                        } catch (Throwable ignored) {}
                    }
                    android.hardware.biometrics.BiometricPrompt bp = b.build();
                    // The cancellation signal is not kept, so only the user or the system ends the
                    // prompt.
                    android.os.CancellationSignal cancel = new android.os.CancellationSignal();
                    bp.authenticate(cancel, getMainExecutor(), new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                            webView.evaluateJavascript("window.__bio&&window.__bio(true,'')", null);
                        }
                        public void onAuthenticationError(int code, CharSequence msg) {
                            // user cancel and the negative button are not failures,
                            // report them without a message
                            if (code == android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) {
                                webView.evaluateJavascript("window.__bio&&window.__bio(false,'')", null);
                                return;
                            }
                            String m = msg == null ? "" : msg.toString();
                            // Other errors send the system message followed by its numeric code in
                            // parentheses, quoted as a single JS string.
                            webView.evaluateJavascript("window.__bio&&window.__bio(false," + JSONObject.quote(m + " (رمز " + code + ")") + ")", null);
                        }
                    });
                } catch (Throwable e) {
                    webView.evaluateJavascript("window.__bio&&window.__bio(false,'تعذر تشغيل البصمة على هذا الموبايل.')", null);
                }
            }});
        }
        @JavascriptInterface
        public void openUrl(final String url) {
            // Checked on the calling thread before posting: null or non-https URLs are dropped
            // silently. If no browser can open the URL, __voiceErr is sent with an empty id.
            if (url == null || !url.startsWith("https://")) return;
            runOnUiThread(new Runnable() { public void run() {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) { sendToJs("__voiceErr", "", "تعذر فتح المتصفح على هذا الموبايل."); }
            }});
        }
        @JavascriptInterface
        public void micCheck(final String id) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (android.os.Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(MainActivity.this)) {
                        sendRawToJs("__mic", id, "{\"onDevice\":false}");
                        return;
                    }
                    if (android.os.Build.VERSION.SDK_INT < 33) {
                        sendRawToJs("__mic", id, "{\"onDevice\":true,\"ar\":\"unknown\"}");
                        return;
                    }
                    final SpeechRecognizer s = SpeechRecognizer.createOnDeviceSpeechRecognizer(MainActivity.this);
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
                    // This executor runs the support callback on the UI thread, where sendRawToJs
                    // may touch the WebView.
                    s.checkRecognitionSupport(i, new java.util.concurrent.Executor() {
                        public void execute(Runnable r) { runOnUiThread(r); }
                    }, new android.speech.RecognitionSupportCallback() {
                        public void onSupportResult(android.speech.RecognitionSupport rs) {
                            // Installed languages are checked first, and any Arabic in the
                            // supported list only counts as downloadable. For example, installed
                            // ["en-US"] with supported ["ar-SA"] gives 0 and then 1, so
                            // "downloadable"; installed ["ar_EG"] gives 2, so "installed";
                            // installed ["ar-SA"] alone gives 1 and also reports "downloadable".
                            int lvl = arLevel(rs.getInstalledOnDeviceLanguages());
                            if (lvl == 0) {
                                lvl = arLevel(rs.getSupportedOnDeviceLanguages());
                                if (lvl >= 1) lvl = 1; else lvl = 0;
                            }
                            String st = lvl == 2 ? "installed" : lvl == 1 ? "downloadable" : "false";
                            sendRawToJs("__mic", id, "{\"onDevice\":true,\"ar\":\"" + st + "\"}");
                            // The probe recognizer is destroyed after its single answer, on both
                            // the result path and the error path.
                            try { s.destroy(); } catch (Throwable t) {}
                        }
                        public void onError(int e) {
                            sendRawToJs("__mic", id, "{\"onDevice\":true,\"ar\":\"unknown\"}");
                            try { s.destroy(); } catch (Throwable t) {}
                        }
                    });
                } catch (Throwable e) {
                    sendRawToJs("__mic", id, "{\"onDevice\":false}");
                }
            }});
        }
        @JavascriptInterface
        public void voiceOnDevice(final String id) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (android.os.Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(MainActivity.this)) {
                        sendToJs("__voiceErr", id, "الإملاء على الجهاز غير متاح على هذا الموبايل. اكتب.");
                        return;
                    }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        pendingVoice = id;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 91);
                        return;
                    }
                    startOnDevice(id);
                } catch (Throwable e) {
                    sendToJs("__voiceErr", id, "تعذر تشغيل الإملاء. اكتب أو استخدم ميكروفون الكيبورد.");
                }
            }});
        }
    }

    /**
     * Normalises each tag by turning underscores into hyphens and lowercasing it. It returns 2 for
     * exactly "ar" or "ar-eg", 1 for any other tag starting with "ar", and 0 for a null or
     * non-matching list. Two passes let an exact match anywhere beat an earlier prefix match:
     * ["ar-SA","ar_EG"] gives 2.
     */
    static int arLevel(java.util.List<String> languages) {
        if (languages == null) return 0;
        for (String l : languages) {
            if (l == null) continue;
            String x = l.replace('_', '-').toLowerCase();
            if (x.equals("ar-eg") || x.equals("ar")) return 2;
        }
        for (String l : languages) {
            if (l == null) continue;
            String x = l.replace('_', '-').toLowerCase();
            if (x.startsWith("ar")) return 1;
        }
        return 0;
    }

    /**
     * Keeps at most one recognizer: any previous one is destroyed before a new one is created. The
     * body is posted to the UI thread because the permission callback and bridge callers reach
     * this method from different contexts.
     */
    void startOnDevice(final String id) {
        runOnUiThread(new Runnable() { public void run() {
            try {
                if (speechRecognizer != null) {
                    try { speechRecognizer.destroy(); } catch (Throwable t) {}
                    speechRecognizer = null;
                }
                speechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(MainActivity.this);
                speechRecognizer.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle p) {}
                    public void onBeginningOfSpeech() {}
                    public void onRmsChanged(float r) {}
                    public void onBufferReceived(byte[] b) {}
                    public void onEndOfSpeech() {}
                    public void onPartialResults(Bundle p) {}
                    public void onEvent(int t, Bundle p) {}
                    public void onResults(Bundle p) {
                        try {
                            // With EXTRA_MAX_RESULTS set to 1, only the first hypothesis is sent;
                            // an empty or missing list is reported as hearing nothing.
                            java.util.ArrayList<String> res = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            if (res != null && res.size() > 0) sendToJs("__voice", id, res.get(0));
                            else sendToJs("__voiceErr", id, "لم أسمع شيئًا. حاول مرة أخرى.");
                        } catch (Throwable t) {
                            sendToJs("__voiceErr", id, "لم أسمع شيئًا. حاول مرة أخرى.");
                        }
                    }
                    // Language, permission and no-speech errors get specific messages; every other
                    // code keeps the generic one.
                    public void onError(int e) {
                        String m = "تعذر الإملاء على الجهاز. اكتب أو استخدم ميكروفون الكيبورد.";
                        if (e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) m = "العربية غير مدعومة في الإملاء على الجهاز على هذا الموبايل. اكتب.";
                        else if (e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) m = "حزمة العربية للإملاء على الجهاز غير منزّلة على الموبايل. اكتب أو نزّلها من إعدادات الإدخال الصوتي.";
                        else if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) m = "لم يُسمح للميكروفون. امنح الإذن من إعدادات التطبيق.";
                        else if (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) m = "لم أسمع كلامًا واضحًا. حاول مرة أخرى.";
                        sendToJs("__voiceErr", id, m);
                    }
                });
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                Toast.makeText(MainActivity.this, "تكلم الآن… الإملاء على الجهاز", Toast.LENGTH_SHORT).show();
                speechRecognizer.startListening(i);
                // Clears the timer from any earlier session, so only the latest 12-second limit
                // can stop this recognizer.
                micHandler.removeCallbacksAndMessages(null);
                // Stops listening after 12000 ms if the recognizer has not ended on its own; it
                // then finishes through onResults or onError.
                micHandler.postDelayed(new Runnable() { public void run() {
                    try { if (speechRecognizer != null) speechRecognizer.stopListening(); } catch (Throwable x) {}
                }}, 12000);
            } catch (Throwable e) {
                sendToJs("__voiceErr", id, "تعذر تشغيل الإملاء على الجهاز. اكتب.");
            }
        }});
    }

    /**
     * The id and value are quoted, but fn is inserted raw and must be a plain identifier;
     * sendToJs("__voice","3","hi") evaluates window.__voice("3","hi"). Callers here invoke it from
     * UI-thread code, as evaluateJavascript requires.
     */
    void sendToJs(final String fn, final String id, final String v) {
        webView.evaluateJavascript("window." + fn + "(" + JSONObject.quote(id) + "," + JSONObject.quote(v) + ")", null);
    }

    /**
     * The payload is inserted unquoted, so it must already be a JS expression; for example,
     * {"onDevice":false} reaches the page as an object, not a string.
     */
    void sendRawToJs(final String fn, final String id, final String jsonObj) {
        webView.evaluateJavascript("window." + fn + "(" + JSONObject.quote(id) + "," + jsonObj + ")", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.parseColor("#0b1f3a"));
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // A fixed 100% text zoom keeps the system font-size setting from rescaling the page
        // layout.
        s.setTextZoom(100);
        webView.setBackgroundColor(Color.parseColor("#f4f1e8"));
        webView.setWebViewClient(new WebViewClient() {
            // File URLs stay inside the WebView; any other scheme is handed to an external app,
            // and returning true stops the WebView from loading it. When no app handles the link,
            // it is silently ignored.
            public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest req) {
                Uri u = req.getUrl();
                if ("file".equals(u.getScheme())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An older pending callback is answered with null first, so no chooser request is
                // left without a reply.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = cb;
                camUri = null;
                try {
                    // createIntent builds a picker from the page's input accept types; the chooser
                    // adds the camera as an extra option.
                    Intent chooser = Intent.createChooser(params.createIntent(), "اختر صورة أو صوّر المستند");
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            // Camera capture into a MediaStore URI known in advance
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "doc_" + System.currentTimeMillis() + ".jpg");
                            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            camUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                            if (camUri != null) {
                                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cam.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
                            }
                        } catch (Exception ignored) { camUri = null; }
                    }
                    // Request code 78 routes the pick back to the file-chooser branch of
                    // onActivityResult.
                    startActivityForResult(chooser, 78);
                    return true;
                } catch (Exception e) {
                    // When the chooser cannot start, the callback is answered with null at once so
                    // the page's file input is released.
                    fileChooserCallback = null;
                    cb.onReceiveValue(null);
                    return true;
                }
            }
        });
        // ActBridge is available before activation: it exposes the device id, code activation and
        // proceed. commit writes the accepted code before true is returned, so startApp's later
        // read finds it.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public String deviceId() { return Lic.fmt(Lic.deviceId(MainActivity.this)); }
            @JavascriptInterface public boolean activate(String code) {
                if (Lic.valid(MainActivity.this, code)) {
                    getSharedPreferences("lic", 0).edit().putString("code", code).commit();
                    return true;
                }
                return false;
            }
            // Bridge calls arrive off the UI thread, so startApp is posted to it.
            @JavascriptInterface public void proceed() { runOnUiThread(new Runnable() { public void run() { startApp(); } }); }
        }, "ActBridge");

        root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        SharedPreferences sp = getSharedPreferences("lic", 0);
        // A stored valid code skips the activation page and starts the app directly.
        if (Lic.valid(this, sp.getString("code", ""))) startApp();
        else webView.loadUrl("file:///android_asset/activate.html");
    }

    /**
     * Guards against a second startApp adding the bridge and reloading the main page.
     */
    boolean started = false;

    /**
     * Re-validates the stored code, so proceed() before a successful activate does nothing. The
     * interface is added before loadUrl so the newly loaded page can see AndroidBridge.
     */
    void startApp() {
        if (started) return;
        SharedPreferences sp = getSharedPreferences("lic", 0);
        if (!Lic.valid(this, sp.getString("code", ""))) return;
        started = true;
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 78 is the file chooser and 77 the speech recognizer; every other request code is
        // ignored.
        if (request == 78) {
            Uri[] uris = null;
            if (result == Activity.RESULT_OK) {
                try {
                    uris = WebChromeClient.FileChooserParams.parseResult(result, data);
                    // parseResult gives null when the returned intent carries no URI, as when the
                    // camera writes into EXTRA_OUTPUT; the pre-created camUri then becomes the
                    // picked file.
                    if (uris == null && camUri != null) uris = new Uri[]{camUri};
                } catch (Exception e) { uris = null; }
            }
            // The callback is answered even on cancel, with null, and then cleared so the next
            // chooser starts fresh.
            if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(uris);
            fileChooserCallback = null;
            // The pre-created camera row stays empty unless the camera was picked, so it is removed.
            if (camUri != null && (uris == null || !java.util.Arrays.asList(uris).contains(camUri))) {
                try { getContentResolver().delete(camUri, null, null); } catch (Exception ignored) {}
            }
            camUri = null;
            return;
        }
        if (request != 77) return;
        if (result == Activity.RESULT_OK && data != null) {
            ArrayList<String> m = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (m != null && m.size() > 0) {
                sendToJs("__voice", voiceId, m.get(0));
                return;
            }
        }
        // A user cancel is silent; any other outcome without text, such as an empty result list,
        // sends an error message.
        if (result != Activity.RESULT_CANCELED) {
            sendToJs("__voiceErr", voiceId, "لم أسمع شيئًا. حاول مرة أخرى.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] grants) {
        // Clears pendingVoice before acting. An empty grants array, as from an interrupted
        // request, counts as a denial.
        if (request == 91) {
            final String id = pendingVoice;
            pendingVoice = "";
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                startOnDevice(id);
            } else {
                sendToJs("__voiceErr", id, "لم يُسمح للميكروفون. الإملاء يحتاج إذن الميكروفون، ويمكنك الكتابة بدلًا منه.");
            }
            return;
        }
        super.onRequestPermissionsResult(request, perms, grants);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the WebView and its page state
        // survive.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes in-memory cookies to persistent storage whenever the activity pauses.
        CookieManager.getInstance().flush();
    }

    /**
     * Time of the last onStop in milliseconds, or 0 when there is nothing to report.
     */
    long stoppedAt = 0;
    @Override
    protected void onStop() {
        super.onStop();
        stoppedAt = System.currentTimeMillis();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Reports how long the app was away: stopped at 1,000,000 and started at 1,090,000 sends
        // __resumed(90000). The first start sends nothing, and the reset makes each stop count
        // once.
        if (stoppedAt > 0 && webView != null) {
            long away = System.currentTimeMillis() - stoppedAt;
            stoppedAt = 0;
            webView.evaluateJavascript("window.__resumed&&window.__resumed(" + away + ")", null);
        }
    }
}
