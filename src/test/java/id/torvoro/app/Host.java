/*
 * Test-side helpers stand in for the device and the page. They launch the activity, grant
 * permissions, build the service from the intent the app queued, deliver timed GPS fixes, reset
 * static state between tests, and send bridge messages as the page's script would. Calls and fixes
 * both end by idling the main looper, so anything they post has run by the time they return.
 */
package id.torvoro.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part under Robolectric: a WebView provider, a ServiceWorkerController (the platform
 * one throws here), and the page's side of the bridge, which posts a message to RideTracker as the
 * page's JavaScript does and reads the answer that the bridge evaluates back in the WebView.
 */
public final class Host {
    /**
     * Rises on every call and is never reset, so each message gets an id that no earlier answer in
     * the JVM carries; call relies on this to tell its own answer from a stale one.
     */
    private static int callbackId = 0;

    private Host() {
    }

    public static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // Sets the package that the WebView shadow reports as current, before the activity and its
        // bridge are created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        // The same launcher intent the system would use picks the activity from the manifest;
        // setup then runs it through create, start and resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Builds and starts the service from the intent that the app started it with. */
    public static RideTrackingService startedService() {
        // Takes the oldest intent the app passed to startService; startCommand(0, 1) delivers it
        // with no flags and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(RideTrackingService.class, intent).create().startCommand(0, 1).get();
    }

    public static Location at(double lat, double lng, float accuracy) {
        // No time is set here; fix stamps it on delivery.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        return location;
    }

    /** Delivers the fix through the location manager two seconds after the last one. */
    public static void fix(Location location) {
        // Advancing the clock first runs any timers due within those two seconds and puts
        // consecutive fixes exactly 2 s apart, which the tests' speeds depend on: 0.0002° of
        // latitude, about 22.24 m, in 2 s is about 40 km/h.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        // simulateLocation hands the fix to the registered listeners; the idle after it runs
        // whatever they posted to the main thread.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The static state of a new process: the store not read yet, no service. */
    public static void newProcess() throws Exception {
        // After the reset, clearing loaded makes the store's next use read back from its saved
        // preferences, and clearing the static instance makes the app see no running service.
        RideTrackerStore.reset();
        Field loaded = RideTrackerStore.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Field instance = RideTrackingService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Calls RideTracker's method as the page does, and returns the message that the page gets
     * back, or null while the call waits (for a permission answer).
     */
    public static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        // The bridge registers this object as the page's JavaScript interface, so posting to it
        // uses the same entry point the page's script does.
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        String id = String.valueOf(++callbackId);
        // options is spliced in as raw JSON text and method is not escaped, so options must be a
        // JSON object literal and method a plain name.
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RideTracker\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin runs on the bridge's own thread; what it posts back runs on the main looper.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // Tasks on the bridge's thread run in order, so when this one counts down, the plugin
        // method queued by the message has already run; the wait gives up after 10 s without
        // failing.
        bridge.execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = lastAnswer(activity);
        // A missing or mismatched answer means the plugin kept the call open, for instance while
        // waiting for a permission result, and the last script is an earlier reply.
        return answer != null && answer.getString("callbackId").equals(id) ? answer : null;
    }

    public static JSONObject lastAnswer(MainActivity activity) throws Exception {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The reply script wraps one JSON object in a call, so the text between the first '(' and
        // the last ')' is that object: f({...}) gives {...}. Returns null when nothing has been
        // evaluated.
        return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The replacement controller returns null settings and ignores the client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
