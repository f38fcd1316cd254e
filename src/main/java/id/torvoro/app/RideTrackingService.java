/*
 * Records a ride as a foreground Android service. It takes start and stop commands, keeps GPS
 * updates and a partial wake lock alive, and folds each fix into the static ride state in
 * RideTrackerStore: distance, smoothed speed, max speed and track points. onStartCommand marks the
 * ride active, then sets up the foreground notification, wake lock, location updates and a
 * 20-second watchdog. onLocationChanged updates the statistics, refreshes the ongoing notification
 * at most about every 1.6 s, and saves every 20 s or every 25 new points. While a ride is active,
 * the watchdog re-requests updates and a one-shot fix when fixes go stale, and an alarm restarts
 * the service 1.5 s after it is destroyed or its task is removed; finishTracking ends the ride,
 * tears everything down and posts a summary.
 */
package id.torvoro.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class RideTrackingService extends Service implements LocationListener {
  public static final String ACTION_START = "id.torvoro.app.action.RIDE_START";
  public static final String ACTION_STOP = "id.torvoro.app.action.RIDE_STOP";
  public static final String EXTRA_MOTOR = "motorName";
  public static final String EXTRA_NEW_SESSION = "newSession";
  /**
   * The ongoing notification reuses one id, so each refresh replaces it in place rather than
   * stacking; the done and start alerts use their own ids so they never overwrite it.
   */
  private static final int NOTIF_ONGOING = 7301;
  private static final int NOTIF_DONE = 7302;
  private static final int NOTIF_ALERT = 7303;
  private static final String CHANNEL_ID = "ride_tracking";
  private static final String CHANNEL_ALERT = "ride_alerts";
  private static final String CHANNEL_START = "ride_start";

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
   * object is alive; callers must check before using refreshNotification or finishTracking.
   */
  private static RideTrackingService instance;

  private LocationManager locationManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Throttle state lives on the instance and starts at 0, so the first fix after a (re)creation
   * always refreshes the notification and saves.
   */
  private long lastNotificationAt = 0;
  private long lastSaveAt = 0;
  private int pointsAtLastSave = 0;
  /**
   * True only after the GPS request succeeded; the watchdog retries startLocationUpdates while it
   * is false.
   */
  private boolean locationRequested = false;
  private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
  private final Runnable watchdog = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the loop once the ride is no longer active.
      if (!RideTrackerStore.active) return;
      acquireWakeLock();
      if (ContextCompat.checkSelfPermission(RideTrackingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        if (locationManager == null || !locationRequested) startLocationUpdates();
        long now = System.currentTimeMillis();
        // A fix older than 30 s counts as stale: with the last fix at t=0 and the watchdog running
        // at t=40 s, a one-shot fix is requested.
        if (RideTrackerStore.lastFixAt == 0 || now - RideTrackerStore.lastFixAt > 30000) requestFreshFix();
      }
      updateOngoingNotification();
      // Reposts itself, so it keeps running every 20 s until stopWatchdog removes it or the ride
      // ends.
      watchdogHandler.postDelayed(this, 20000);
    }
  };
  // One-shot fixes come through their own listener, since a request for this service's listener
  // would replace its continuous GPS updates.
  private final LocationListener freshFixListener = new LocationListener() {
    @Override public void onLocationChanged(Location location) { RideTrackingService.this.onLocationChanged(location); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
  };

  public static RideTrackingService getInstance() {
    return instance;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    RideTrackerStore.ensureLoaded(this);
    createChannel();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A restarted sticky service can receive a null intent; it then falls through to the active
    // check and resumes tracking if the loaded store still says a ride is active.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      finishTracking();
      return START_NOT_STICKY;
    }
    // The start alert is shown for an explicit new-session extra or when no ride was active; a
    // restart from scheduleRestart carries ACTION_START without extras on an active ride, so it
    // does not repeat the alert.
    boolean notifyStart = ACTION_START.equals(action);
    if (notifyStart) {
      // The motor name is only overwritten when the extra is present, so restarts keep the stored
      // one.
      if (intent != null && intent.hasExtra(EXTRA_MOTOR)) RideTrackerStore.motorName = intent.getStringExtra(EXTRA_MOTOR);
      notifyStart = intent != null && intent.getBooleanExtra(EXTRA_NEW_SESSION, false);
      if (!RideTrackerStore.active) {
        RideTrackerStore.startedAt = System.currentTimeMillis();
        RideTrackerStore.endedAt = 0;
        RideTrackerStore.active = true;
        notifyStart = true;
      }
    }
    // Any other command while no ride is active shuts the service down instead of tracking.
    if (!RideTrackerStore.active) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Foreground status is set up first, before the wake lock, location updates and watchdog.
    startAsForeground();
    acquireWakeLock();
    startLocationUpdates();
    startWatchdog();
    RideTrackerStore.save(this);
    if (notifyStart) postStartAlert();
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    instance = null;
    stopWatchdog();
    stopLocationUpdates();
    releaseWakeLock();
    // State is saved before a possible restart, so the new instance loads the latest distance and
    // points.
    RideTrackerStore.save(this);
    // finishTracking clears active before stopSelf, so a normal stop reaches here without
    // scheduling a restart.
    if (RideTrackerStore.active) scheduleRestart();
    super.onDestroy();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    if (RideTrackerStore.active) {
      updateOngoingNotification();
      scheduleRestart();
    }
    super.onTaskRemoved(rootIntent);
  }

  public void refreshNotification() {
    updateOngoingNotification();
  }

  // Restarts the service shortly after it was killed while a ride is still active.
  private void scheduleRestart() {
    // Request code 21 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated calls replace
    // the pending alarm rather than adding more; failures are silently ignored.
    try {
      Intent restart = new Intent(getApplicationContext(), RideTrackingService.class).setAction(ACTION_START);
      PendingIntent pendingIntent = PendingIntent.getService(this, 21, restart, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
      if (alarmManager != null) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, pendingIntent);
    } catch (Exception ignored) {}
  }

  /**
   * Both the continuous listener and the one-shot freshFixListener land here. A fix counts as
   * usable only with a reported accuracy of at most 80 m; a missing accuracy is stored as 0 and
   * treated as unusable.
   */
  @Override public void onLocationChanged(Location location) {
    if (location == null) return;
    long now = System.currentTimeMillis();
    double lat = location.getLatitude();
    double lng = location.getLongitude();
    double accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
    boolean usable = accuracy > 0 && accuracy <= 80;
    if (RideTrackerStore.lastFixAt > 0) {
      // Distance in km from the previous fix, usable or not; e.g. a fix 10 m away with 15 m
      // accuracy adds 0.01 km.
      double delta = haversine(RideTrackerStore.lastLat, RideTrackerStore.lastLng, lat, lng);
      // Ignore jitter below 2.5 m and jumps above 400 m between fixes.
      if (usable && delta >= 0.0025 && delta <= 0.4) RideTrackerStore.distanceKm += delta;
      // Floored at 1 s so fixes arriving close together cannot divide by a tiny interval.
      double seconds = Math.max(1, (now - RideTrackerStore.lastFixAt) / 1000.0);
      // The provider speed in m/s is converted to km/h; without it, speed comes from distance over
      // time, e.g. 0.01 km in 2 s gives 18 km/h. Speed is updated even for unusable fixes.
      double speed = location.hasSpeed() && location.getSpeed() >= 0 ? location.getSpeed() * 3.6 : delta / seconds * 3600.0;
      speed = Math.min(140, Math.max(0, speed));
      // Smoothing keeps 40% of the old value: old 30 and new 40 give 36. A value of 0 or less is
      // replaced outright, so a ride starts without lag.
      RideTrackerStore.speedKmh = RideTrackerStore.speedKmh <= 0 ? speed : RideTrackerStore.speedKmh * 0.4 + speed * 0.6;
      if (RideTrackerStore.speedKmh > RideTrackerStore.maxSpeedKmh) RideTrackerStore.maxSpeedKmh = RideTrackerStore.speedKmh;
    }
    // The last position is updated for every fix, so the next delta is measured from this fix even
    // if it was unusable.
    RideTrackerStore.lastLat = lat;
    RideTrackerStore.lastLng = lng;
    RideTrackerStore.lastAccuracy = accuracy;
    RideTrackerStore.lastFixAt = now;
    int pointCount = RideTrackerStore.pointCount();
    double pointDelta = 1;
    // The points list is read under the store's lock because it is shared state.
    synchronized (RideTrackerStore.LOCK) {
      if (!RideTrackerStore.points.isEmpty()) {
        double[] previous = RideTrackerStore.points.get(RideTrackerStore.points.size() - 1);
        pointDelta = haversine(previous[0], previous[1], lat, lng);
      }
    }
    // The first point is stored regardless of accuracy; later points need a usable fix at least
    // 2.5 m from the last stored point, not from the last fix.
    if (pointCount == 0 || (usable && pointDelta >= 0.0025)) RideTrackerStore.addPoint(lat, lng);
    if (now - lastNotificationAt > 1600) {
      lastNotificationAt = now;
      updateOngoingNotification();
    }
    // Saves when 20 s have passed or at least 25 points were added since the last save, whichever
    // comes first.
    if (now - lastSaveAt > 20000 || RideTrackerStore.pointCount() - pointsAtLastSave >= 25) {
      lastSaveAt = now;
      pointsAtLastSave = RideTrackerStore.pointCount();
      RideTrackerStore.save(this);
    }
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override public void onProviderEnabled(String provider) {
    // Re-requesting with the same listener replaces the earlier request, so this does not register
    // duplicates.
    startLocationUpdates();
  }

  @Override public void onProviderDisabled(String provider) {
    updateOngoingNotification();
  }

  /**
   * Synchronized so concurrent stop calls do not interleave. An endedAt that is already set is
   * kept, and speed is zeroed so the saved state shows the ride at rest.
   */
  public synchronized void finishTracking() {
    boolean started = RideTrackerStore.startedAt > 0;
    RideTrackerStore.active = false;
    if (RideTrackerStore.endedAt == 0) RideTrackerStore.endedAt = System.currentTimeMillis();
    RideTrackerStore.speedKmh = 0;
    // Saving before teardown keeps the inactive state on disk, so onDestroy does not schedule a
    // restart.
    RideTrackerStore.save(this);
    stopWatchdog();
    stopLocationUpdates();
    releaseWakeLock();
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    // The summary is posted only for a ride that had started and recorded at least one point.
    if (started && !RideTrackerStore.points.isEmpty()) postFinishedNotification();
    stopSelf();
  }

  private void startAsForeground() {
    Notification notification = buildOngoingNotification();
    try {
      // The location service type is passed from Android Q onward; if the typed call throws, the
      // untyped startForeground is tried, and any failure there is ignored.
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
      ServiceCompat.startForeground(this, NOTIF_ONGOING, notification, type);
    } catch (Exception error) {
      try { startForeground(NOTIF_ONGOING, notification); } catch (Exception ignored) {}
    }
  }

  private void startLocationUpdates() {
    // Without fine-location permission nothing is requested and locationRequested stays as it was.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
    if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (locationManager == null) return;
    try {
      // GPS is asked for every 1000 ms with no distance filter, and callbacks run on the main
      // looper alongside the watchdog.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper());
      locationRequested = true;
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0f, this, Looper.getMainLooper());
      }
      Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      // The last known GPS location only seeds the state when no fix has been recorded yet, so it
      // cannot overwrite a newer position.
      if (lastGps != null && RideTrackerStore.lastFixAt == 0) onLocationChanged(lastGps);
    } catch (SecurityException | IllegalArgumentException error) {
      locationRequested = false;
    }
  }

  /**
   * No permission check here; the watchdog checks before calling, and a SecurityException is
   * swallowed.
   */
  private void requestFreshFix() {
    if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (locationManager == null) return;
    try {
      locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, freshFixListener, Looper.getMainLooper());
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, freshFixListener, Looper.getMainLooper());
      }
    } catch (SecurityException | IllegalArgumentException ignored) {}
  }

  private void startWatchdog() {
    // Removing first keeps repeated start commands from stacking several watchdog loops.
    watchdogHandler.removeCallbacks(watchdog);
    watchdogHandler.postDelayed(watchdog, 20000);
  }

  private void stopWatchdog() { watchdogHandler.removeCallbacks(watchdog); }

  private void stopLocationUpdates() {
    locationRequested = false;
    if (locationManager != null) {
      // Both listeners are removed so a pending one-shot fix cannot update state after tracking
      // stops.
      try { locationManager.removeUpdates(this); locationManager.removeUpdates(freshFixListener); } catch (Exception ignored) {}
    }
  }

  private void acquireWakeLock() {
    // Returns early while a lock is held; since the watchdog calls this every 20 s, a lock whose
    // 12-hour timeout lapsed during an active ride is replaced.
    if (wakeLock != null && wakeLock.isHeld()) return;
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager == null) return;
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorvoRo::ride");
    // Not reference-counted, so a single release frees it no matter how often acquire ran.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(12 * 60 * 60 * 1000L);
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
  }

  private void updateOngoingNotification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      // Posting under the foreground id replaces the existing notification; errors are ignored so
      // a failed update cannot stop tracking.
      try { manager.notify(NOTIF_ONGOING, buildOngoingNotification()); }
      catch (Exception ignored) {}
    }
  }

  private Notification buildOngoingNotification() {
    long now = System.currentTimeMillis();
    long start = RideTrackerStore.startedAt > 0 ? RideTrackerStore.startedAt : now;
    // Speed shows as 0 when the last fix is older than 6 s, so a stalled GPS does not freeze a
    // stale value.
    double speed = now - RideTrackerStore.lastFixAt > 6000 ? 0 : RideTrackerStore.speedKmh;
    String motor = RideTrackerStore.motorName == null || RideTrackerStore.motorName.isEmpty() ? "TorvoRo" : RideTrackerStore.motorName;
    String speedTitle = km(RideTrackerStore.distanceKm) + " km - " + Math.round(speed) + " km/j";
    RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.notification_ride);
    expanded.setTextViewText(R.id.ride_label, motor);
    expanded.setTextViewText(R.id.ride_distance, km(RideTrackerStore.distanceKm));
    expanded.setTextViewText(R.id.ride_speed, String.valueOf(Math.round(speed)));
    expanded.setTextViewText(R.id.ride_max, "maks " + Math.round(RideTrackerStore.maxSpeedKmh) + " km/j");
    long elapsed = Math.max(0, now - start);
    // The chronometer needs an elapsedRealtime base, so the wall-clock elapsed time is subtracted:
    // a ride started 90 s ago gets a base 90 s in the past and shows 01:30.
    expanded.setChronometer(R.id.ride_chrono, SystemClock.elapsedRealtime() - elapsed, null, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) expanded.setViewVisibility(R.id.ride_chrono, View.VISIBLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_ride)
      .setContentTitle(speedTitle)
      .setContentText(motor + " - merekam perjalanan")
      .setSubText("GPS aktif")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setWhen(start)
      .setUsesChronometer(true)
      .setShowWhen(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(openAppIntent())
      .setCustomBigContentView(expanded)
      .addAction(0, "Selesai", stopRideIntent());
    return builder.build();
  }

  private void postStartAlert() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    String motor = RideTrackerStore.motorName == null || RideTrackerStore.motorName.isEmpty() ? "TorvoRo" : RideTrackerStore.motorName;
    RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.notification_ride);
    expanded.setTextViewText(R.id.ride_label, "Perjalanan dimulai");
    expanded.setTextViewText(R.id.ride_distance, km(0));
    expanded.setTextViewText(R.id.ride_speed, "0");
    expanded.setTextViewText(R.id.ride_max, motor);
    // The base is the current time, so the start alert's timer begins at zero; the alert removes
    // itself after 10 s.
    expanded.setChronometer(R.id.ride_chrono, SystemClock.elapsedRealtime(), null, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) expanded.setViewVisibility(R.id.ride_chrono, View.VISIBLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_START)
      .setSmallIcon(R.drawable.ic_stat_ride)
      .setContentTitle("Perjalanan dimulai")
      .setContentText("GPS merekam di latar belakang - " + motor)
      .setSubText("TorvoRo")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setTimeoutAfter(10000)
      .setCustomBigContentView(expanded)
      .setContentIntent(openAppIntent())
      .addAction(0, "Selesai", stopRideIntent());
    try { manager.notify(NOTIF_ALERT, builder.build()); }
    catch (Exception ignored) {}
  }

  private void postFinishedNotification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    // A negative span is clamped to 0, and avg stays 0 in that case; e.g. 12 km over 1800 s gives
    // 24 km/j.
    long seconds = Math.max(0, (RideTrackerStore.endedAt - RideTrackerStore.startedAt) / 1000);
    double avg = seconds > 0 ? RideTrackerStore.distanceKm / seconds * 3600.0 : 0;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALERT)
      .setSmallIcon(R.drawable.ic_stat_ride)
      .setContentTitle("Perjalanan selesai - " + km(RideTrackerStore.distanceKm) + " km")
      .setContentText(clock(seconds) + " - rata-rata " + Math.round(avg) + " km/j")
      .setSubText(RideTrackerStore.motorName)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(clock(seconds) + " - rata-rata " + Math.round(avg) + " km/j. Buka TorvoRo untuk menyimpan ke riwayat."))
      .setAutoCancel(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(openAppIntent());
    try { manager.notify(NOTIF_DONE, builder.build()); }
    catch (Exception ignored) {}
  }

  private PendingIntent openAppIntent() {
    Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 11 and 12 keep the open-app and stop PendingIntents distinct.
    return PendingIntent.getActivity(this, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent stopRideIntent() {
    Intent intent = new Intent(this, RideTrackingService.class).setAction(ACTION_STOP);
    return PendingIntent.getService(this, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void createChannel() {
    // Channels exist only from Android O; older versions use the builders' priority settings
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel tracking = new NotificationChannel(CHANNEL_ID, "Perekaman perjalanan", NotificationManager.IMPORTANCE_LOW);
    tracking.setDescription("Menampilkan jarak dan kecepatan saat GPS merekam perjalanan.");
    tracking.setShowBadge(false);
    tracking.enableVibration(false);
    tracking.setSound(null, null);
    manager.createNotificationChannel(tracking);
    NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERT, "Perjalanan dimulai dan selesai", NotificationManager.IMPORTANCE_HIGH);
    alerts.setDescription("Muncul sebentar saat perjalanan mulai direkam atau selesai.");
    alerts.setShowBadge(false);
    manager.createNotificationChannel(alerts);
    NotificationChannel start = new NotificationChannel(CHANNEL_START, "Mulai merekam perjalanan", NotificationManager.IMPORTANCE_HIGH);
    start.setDescription("Pop-up singkat saat perjalanan baru mulai direkam.");
    start.setShowBadge(false);
    start.enableVibration(true);
    // Vibration pattern in milliseconds: no delay, buzz 220, pause 120, buzz 220.
    start.setVibrationPattern(new long[]{0, 220, 120, 220});
    AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    start.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, attrs);
    manager.createNotificationChannel(start);
  }

  /**
   * Locale.US forces a dot before it is swapped for a comma: 3.456 becomes "3,46".
   */
  private static String km(double value) { return String.format(Locale.US, "%.2f", value).replace('.', ','); }

  private static String clock(long total) {
    long s = Math.max(0, total);
    long h = s / 3600;
    long m = (s % 3600) / 60;
    long sec = s % 60;
    // Hours appear only when nonzero: 3725 s gives "1:02:05", while 125 s gives "02:05".
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec) : String.format(Locale.US, "%02d:%02d", m, sec);
  }

  // Great-circle distance in kilometres.
  private static double haversine(double lat1, double lon1, double lat2, double lon2) {
    double r = 6371.0;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
      + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
      * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Capping at 1 keeps rounding error from pushing the asin argument past 1, which would give
    // NaN; with r = 6371 km, 0.001° of latitude comes to about 0.111 km.
    return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
  }
}
