/*
 * Covers each RideTracker bridge method as the page calls it, then the rules underneath: the
 * foreground service and its notifications, distance and speed from fixes, periodic saving,
 * automatic ending, restart after the process dies, and how the store reads back. Every test
 * starts from a fresh process state and a newly launched activity. Fixes arrive two seconds apart,
 * so the durations and speeds in the asserts are sums of those gaps. Notification ids 7301, 7302
 * and 7303 are the ongoing ride, the finished-ride summary and the ride-started notice.
 */
package id.torvoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * One test a job of PROJECT.md, through the bridge as the page calls RideTracker, then the rules
 * that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.torvoro.app")
public class RideTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Resetting first keeps static store and service state from an earlier test out of this
        // activity's launch.
        Host.newProcess();
        activity = Host.launch();
    }

    /**
     * Fails with the whole answer as the message unless the call succeeded; the returned data may
     * be null.
     */
    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, method, options);
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Grants location, starts a ride named Vario and builds the service the app started; the ride
     * has no points yet.
     */
    private RideTrackingService startRide() throws Exception {
        Host.grantLocation();
        data("start", "{\"motorName\":\"Vario\"}");
        return Host.startedService();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text(Notification notification, int viewId) {
        // Inflates the expanded custom layout so the test reads the texts a user would see.
        View view = notification.bigContentView.apply(app, null);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the asserts read this file to check what the store has saved.
        return app.getSharedPreferences("torvoro_ride", 0);
    }

    @Test
    public void launcherOpensMainActivityWithRideTrackerAndThePage() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertNotNull(activity.getBridge().getPlugin("RideTracker"));
        // The bridge serves the bundled page from this origin.
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("public/index.html").readAllBytes()).contains("TorvoRo"));
    }

    @Test
    public void startNeedsLocationThenSavesTheSessionAndRunsTheServiceInForeground() throws Exception {
        // Without the permission, start fails before anything is saved or any service is started.
        assertEquals("Izin lokasi belum diberikan.", error("start", "{\"motorName\":\"Vario\"}"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(prefs().contains("active"));

        Host.grantLocation();
        JSONObject status = data("start", "{\"motorName\":\"Vario\"}");
        assertTrue(status.getBoolean("active"));
        assertEquals("Vario", status.getString("motorName"));
        assertTrue(prefs().getBoolean("active", false));
        assertEquals(status.getLong("startedAt"), prefs().getLong("startedAt", 0));
        RideTrackingService service = Host.startedService();
        // 7301 is the foreground notification; 7303 is a separate notice of the start.
        assertEquals(7301, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Perjalanan dimulai", notification(7303).extras.getString(Notification.EXTRA_TITLE));

        // A second start 5 s later, under another name, returns the original session unchanged and
        // starts no second service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(status.getLong("startedAt"), data("start", "{\"motorName\":\"Beat\"}").getLong("startedAt"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("Vario", RideTrackerStore.motorName);
    }

    @Test
    public void fixesRecordTheRideSaveAfterTwentySecondsAndRefreshTheNotification() throws Exception {
        startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        Host.fix(Host.at(-6.2002, 106.8, 5));
        // 0.0002° of latitude is about 0.02224 km; over the 2 s between fixes that is about 40
        // km/h, and as the first speed it is also the max.
        assertEquals(0.02224, RideTrackerStore.distanceKm, 0.0001);
        assertEquals(40.0, RideTrackerStore.speedKmh, 0.1);
        assertEquals(40.0, RideTrackerStore.maxSpeedKmh, 0.1);
        assertEquals(2, RideTrackerStore.pointCount());
        Notification ongoing = notification(7301);
        assertEquals("Vario", text(ongoing, R.id.ride_label));
        // Decimals use a comma: distance has two places, and speed is rounded to whole km/h.
        assertEquals("0,02", text(ongoing, R.id.ride_distance));
        assertEquals("40", text(ongoing, R.id.ride_speed));
        assertEquals("maks 40 km/j", text(ongoing, R.id.ride_max));
        // Nothing has been saved since the start, which stored an empty list.
        assertEquals("[]", prefs().getString("points", null));

        // Start, two 2 s fixes, 17 s idle and the third fix's own 2 s put this fix 23 s into the
        // ride, past the twenty-second save, and the saved list includes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        Host.fix(Host.at(-6.2004, 106.8, 5));
        assertEquals("[[-6.2,106.8],[-6.2002,106.8],[-6.2004,106.8]]", prefs().getString("points", null));
    }

    @Test
    public void statusGivesPointsFromAnIndexZeroSpeedWhenStaleAndEndsAfterTwelveHours() throws Exception {
        startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        Host.fix(Host.at(-6.2002, 106.8, 5));
        Host.fix(Host.at(-6.2004, 106.8, 4));
        // from is a start index into the point list: 1 skips the first point, and an index past
        // the end gives an empty list while pointCount still counts all three.
        JSONObject status = data("status", "{\"from\":1}");
        assertEquals(3, status.getInt("pointCount"));
        assertEquals("[[-6.2002,106.8],[-6.2004,106.8]]", status.getJSONArray("points").toString());
        // Three evenly spaced fixes keep the smoothed speed at 40.
        assertEquals(40.0, status.getDouble("speedKmh"), 0.1);
        // accuracy and lastLat come from the latest fix.
        assertEquals(4.0, status.getDouble("accuracy"), 0);
        assertEquals(-6.2004, status.getDouble("lastLat"), 0);
        assertTrue(status.getBoolean("hasFix"));
        assertEquals(0, data("status", "{\"from\":9}").getJSONArray("points").length());

        // After seven seconds without a fix, the reported speed is zero while the ride stays
        // active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        status = data("status", "{}");
        assertEquals(0.0, status.getDouble("speedKmh"), 0);
        assertTrue(status.getBoolean("active"));

        // After twelve idle hours the ride is over: its end time is the last fix, not the moment
        // status was called, and the ended state is saved.
        long lastFixAt = RideTrackerStore.lastFixAt;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        status = data("status", "{}");
        assertFalse(status.getBoolean("active"));
        assertEquals(lastFixAt, status.getLong("endedAt"));
        assertFalse(prefs().getBoolean("active", true));
    }

    @Test
    public void stopFinishesTheServiceKeepsTheEndAndPostsTheSummary() throws Exception {
        RideTrackingService service = startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        Host.fix(Host.at(-6.2002, 106.8, 5));
        // pending is true here, where a service is running, and false in the test below, where
        // none was built.
        JSONObject status = data("stop", "{}");
        assertFalse(status.getBoolean("active"));
        assertTrue(status.getBoolean("pending"));
        // The two fixes each advanced the clock 2 s, so the ride lasted 4 s.
        assertEquals(4.0, status.getDouble("durationSec"), 0);
        // stop takes the service out of the foreground, removes its notification and stops it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification done = notification(7302);
        assertEquals("Perjalanan selesai - 0,02 km", done.extras.getString(Notification.EXTRA_TITLE));
        // 0.02224 km over 4 s averages about 20 km/h; a duration under an hour shows as mm:ss.
        assertEquals("00:04 - rata-rata 20 km/j", done.extras.getString(Notification.EXTRA_TEXT));

        // A stop 30 s later returns the same end time, not a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(status.getLong("endedAt"), data("stop", "{}").getLong("endedAt"));
    }

    @Test
    public void stopWithoutServiceEndsTheRideInTheStore() throws Exception {
        Host.grantLocation();
        // The service is never built here, so stop has only the store to end; the 3 s idle gives
        // durationSec 3.
        data("start", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject status = data("stop", "{}");
        assertFalse(status.getBoolean("active"));
        assertFalse(status.getBoolean("pending"));
        assertEquals(3.0, status.getDouble("durationSec"), 0);
        assertEquals(status.getLong("endedAt"), prefs().getLong("endedAt", 0));
    }

    @Test
    public void selesaiOnTheNotificationsStopsTheRide() throws Exception {
        RideTrackingService service = startRide();
        // The ongoing notification and the started notice both carry Selesai as their first
        // action, and each sends ACTION_STOP to the service.
        for (int id : new int[]{7301, 7303}) {
            Notification.Action selesai = notification(id).actions[0];
            assertEquals("Selesai", selesai.title.toString());
            selesai.actionIntent.send();
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals(RideTrackingService.ACTION_STOP, stop.getAction());
            assertEquals(RideTrackingService.class.getName(), stop.getComponent().getClassName());
        }
        // Delivering the action's intent to onStartCommand, as the system would, ends the ride and
        // stops the service.
        service.onStartCommand(shadowOf(notification(7301).actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(RideTrackerStore.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clearFinishesTheRideThenWipesAndSavesTheStore() throws Exception {
        RideTrackingService service = startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        // clear resolves with no data.
        assertNull(data("clear", "{}"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(notification(7302));
        assertFalse(RideTrackerStore.active);
        assertEquals(0, RideTrackerStore.pointCount());
        // The saved values are wiped too: startedAt 0 and an empty point list.
        assertEquals(0, prefs().getLong("startedAt", -1));
        assertEquals("[]", prefs().getString("points", null));
    }

    @Test
    public void addDistanceTakesMoreThanZeroUpToAThousandKilometres() throws Exception {
        startRide();
        assertEquals(1000.0, data("addDistance", "{\"km\":1000}").getDouble("distanceKm"), 0);
        assertEquals("1000,00", text(notification(7301), R.id.ride_distance));
        assertEquals(1000.0, prefs().getFloat("distanceKm", 0), 0);
        // The accepted range is above 0 up to and including 1000; 0, 1000.01 and the string NaN
        // are rejected, and a rejection leaves the distance at 1000.
        for (String km : new String[]{"0", "1000.01", "\"NaN\""}) {
            assertEquals("Jumlah kilometer tidak valid.", error("addDistance", "{\"km\":" + km + "}"));
        }
        assertEquals(1000.0, RideTrackerStore.distanceKm, 0);
    }

    @Test
    public void batteryExemptionResolvesOrOpensTheRequestThenTheListElseRejects() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // When the app is already exempt, the call succeeds without opening anything.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        data("requestIgnoreBatteryOptimizations", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());

        // When it is not exempt, the per-app request screen opens, addressed by a package: URI.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        data("requestIgnoreBatteryOptimizations", "{}");
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:id.torvoro.app", request.getDataString());

        // From here unresolvable intents are not started, so the per-app request fails and the
        // general list, registered just below, opens instead.
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, settings);
        data("requestIgnoreBatteryOptimizations", "{}");
        assertEquals(list.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // With neither screen resolvable, the call is rejected.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(list, "com.android.settings");
        assertEquals("Tidak bisa membuka pengaturan baterai.", error("requestIgnoreBatteryOptimizations", "{}"));
    }

    @Test
    public void notificationPermissionIsAskedForWhenMissingAndAnsweredInTheCallback() throws Exception {
        // null means the call stays open while the permission dialog is up; the answer comes from
        // onRequestPermissionsResult, and even a denial resolves with success.
        assertNull(Host.call(activity, "requestNotificationPermission", "{}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.lastAnswer(activity).getBoolean("success"));

        // Once the permission is granted, the call succeeds at once and no new request is made, so
        // the last request is still the first one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        data("requestNotificationPermission", "{}");
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void openAppSettingsOpensTheDetailsScreenElseRejects() throws Exception {
        data("openAppSettings", "{}");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:id.torvoro.app", details.getDataString());

        // With activity checks on and nothing resolving the details screen, the call is rejected.
        shadowOf(app).checkActivities(true);
        assertEquals("Tidak bisa membuka pengaturan aplikasi.", error("openAppSettings", "{}"));
    }

    @Test
    public void anActiveRideOutlivesTheProcessAndResumesQuietly() throws Exception {
        RideTrackingService service = startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        Host.fix(Host.at(-6.2002, 106.8, 5));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Removing the task schedules an alarm that restarts the service with a bare ACTION_START
        // and no extras, so the restarted service must rebuild the ride from saved state.
        service.onTaskRemoved(null);
        assertNotNull(alarms.getNextScheduledAlarm());
        service.onDestroy();
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RideTrackingService.ACTION_START, restart.getAction());
        assertNull(restart.getExtras());

        // Stands in for a new process: statics cleared, notifications gone, location permission
        // revoked.
        Host.newProcess();
        app.getSystemService(NotificationManager.class).cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RideTrackingService resumed = Robolectric.buildService(RideTrackingService.class, restart).create().startCommand(0, 1).get();
        // The service restores the ride from preferences and goes foreground under 7301, but does
        // not post the started notice again.
        assertTrue(RideTrackerStore.active);
        assertEquals("Vario", RideTrackerStore.motorName);
        assertEquals(2, RideTrackerStore.pointCount());
        assertEquals(7301, shadowOf(resumed).getLastForegroundNotificationId());
        assertNull(notification(7303));

        LocationManager location = app.getSystemService(LocationManager.class);
        // Without permission the service does not listen for fixes; within 20 s of the grant it
        // has registered itself.
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        Host.grantLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(resumed));
        assertEquals(2, data("status", "{}").getInt("pointCount"));

        // After 30 s without a fix, the watchdog's one-shot request leaves the GPS updates running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.fix(Host.at(-6.2004, 106.8, 5));
        Host.fix(Host.at(-6.2006, 106.8, 5));
        assertEquals(4, RideTrackerStore.pointCount());
    }

    @Test
    public void distanceSkipsInaccurateFixesJitterAndJumps() throws Exception {
        startRide();
        // Traced in order: 0.00001° (about 1 m) adds neither distance nor a point; the fix with
        // 100 m accuracy is skipped; 0.0052° (about 578 m in 2 s) adds no distance but becomes the
        // second point.
        Host.fix(Host.at(-6.2, 106.8, 5));
        Host.fix(Host.at(-6.20001, 106.8, 5));
        Host.fix(Host.at(-6.2002, 106.8, 100));
        Host.fix(Host.at(-6.2052, 106.8, 5));
        assertEquals(0.0, RideTrackerStore.distanceKm, 0);
        assertEquals(2, RideTrackerStore.pointCount());
        // This fix is measured from the jump point, 0.0002° or 0.02224 km, and becomes the third
        // point.
        Host.fix(Host.at(-6.2054, 106.8, 5));
        assertEquals(0.02224, RideTrackerStore.distanceKm, 0.0001);
        assertEquals(3, RideTrackerStore.pointCount());
    }

    @Test
    public void speedTakesTheProviderSpeedSmoothsItAndCapsItAt140() throws Exception {
        startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        // Provider speeds in m/s, each with the expected km/h. The first reading, 10 m/s, is taken
        // as is at 36. Each later value is 0.6 of the new reading plus 0.4 of the old, with
        // readings capped at 140: 0.6×72+0.4×36 = 57.6, and 180 km/h capped gives 0.6×140+0.4×57.6
        // = 107.04.
        double[][] providerThenSmoothed = {{10, 36}, {20, 57.6}, {50, 107.04}};
        for (double[] step : providerThenSmoothed) {
            Location location = Host.at(-6.2, 106.8, 5);
            location.setSpeed((float) step[0]);
            Host.fix(location);
            assertEquals(step[1], RideTrackerStore.speedKmh, 0.001);
        }
        // A fix with no provider speed and no movement reads 0, so the speed becomes 0.4×107.04 =
        // 42.816 while the max keeps 107.04.
        Host.fix(Host.at(-6.2, 106.8, 5));
        assertEquals(42.816, RideTrackerStore.speedKmh, 0.001);
        assertEquals(107.04, RideTrackerStore.maxSpeedKmh, 0.001);
    }

    @Test
    public void theStoreReadsBackFloatsAndThePointsBeforeTheFirstBadText() throws Exception {
        Host.grantLocation();
        data("start", "{}");
        // distanceKm is saved as a float, so after a reload it reads back as (double) 0.1f, not
        // 0.1.
        data("addDistance", "{\"km\":0.1}");
        Host.newProcess();
        assertEquals((double) 0.1f, data("status", "{}").getDouble("distanceKm"), 0);

        // The one-number entry is skipped, the pair after it is kept, and the unterminated tail
        // ends the read; coordinates keep their full digits.
        prefs().edit().putString("points", "[[-6.2,106.8123456789],[7],[-6.2002,106.8],[-6.2004").commit();
        Host.newProcess();
        assertEquals("[[-6.2,106.8123456789],[-6.2002,106.8]]", data("status", "{}").getJSONArray("points").toString());
    }

    @Test
    public void theSummaryOfALongRideShowsHoursAndTheAverage() throws Exception {
        startRide();
        Host.fix(Host.at(-6.2, 106.8, 5));
        data("addDistance", "{\"km\":24}");
        // One fix's 2 s plus 3723 s makes 3725 s, shown as 1:02:05; 24 km over 3725 s is about
        // 23.2 km/h, shown as 23.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3723));
        data("stop", "{}");
        Notification done = notification(7302);
        assertEquals("Perjalanan selesai - 24,00 km", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:02:05 - rata-rata 23 km/j", done.extras.getString(Notification.EXTRA_TEXT));
    }
}
