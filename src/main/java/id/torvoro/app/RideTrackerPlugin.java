/*
 * Exposes ride-tracking controls to the web layer through the Capacitor bridge, with all ride
 * state held in RideTrackerStore's static fields. Each tracking method calls ensureLoaded first,
 * so the store is read from preferences before any field is read or changed. start marks a session
 * active, persists it and launches RideTrackingService. stop and clear hand off to a running
 * service when getInstance returns one, and otherwise change the store directly. statusJson builds
 * the snapshot that state-returning methods resolve with; the other methods open system settings
 * or request the notification permission.
 */
package id.torvoro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Bridge Capacitor untuk layanan pelacakan perjalanan.
 * Semua state fitur dibaca dan diubah melalui objek RideTrackerStore.
 */
@CapacitorPlugin(
        name = "RideTracker",
        permissions = {
                @Permission(alias = "notifications", strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                })
        }
)
public class RideTrackerPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        RideTrackerStore.ensureLoaded(context);

        // Location permission is only checked here, never requested, so the call is rejected
        // before any state changes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Izin lokasi belum diberikan.");
            return;
        }

        // When a session is already active, start skips everything and only returns the current
        // status, so repeated calls never wipe an ongoing ride.
        if (!RideTrackerStore.active) {
            // reset drops the previous ride first, including a finished one that hasPending would
            // still report.
            RideTrackerStore.reset();
            RideTrackerStore.motorName = call.getString("motorName", "");
            RideTrackerStore.startedAt = System.currentTimeMillis();
            RideTrackerStore.endedAt = 0;
            RideTrackerStore.active = true;
            // Saved before the service is launched, so a later load of the store sees the session
            // as active.
            RideTrackerStore.save(context);

            // The intent flags a new session and carries the motor name to the service.
            Intent service = new Intent(context, RideTrackingService.class)
                    .setAction(RideTrackingService.ACTION_START)
                    .putExtra(RideTrackingService.EXTRA_MOTOR, RideTrackerStore.motorName)
                    .putExtra(RideTrackingService.EXTRA_NEW_SESSION, true);
            ContextCompat.startForegroundService(context, service);
        }

        call.resolve(statusJson(0));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        RideTrackerStore.ensureLoaded(context);

        // The work is posted to the main looper, and the call resolves only after it runs, so the
        // returned status reflects the stop.
        new Handler(Looper.getMainLooper()).post(() -> {
            RideTrackingService service = RideTrackingService.getInstance();
            if (service != null) {
                service.finishTracking();
            } else {
                // No running service, so the store is closed directly; an endedAt that is already
                // set is kept, so stopping twice does not move the end time.
                RideTrackerStore.active = false;
                if (RideTrackerStore.endedAt == 0) {
                    RideTrackerStore.endedAt = System.currentTimeMillis();
                }
                RideTrackerStore.speedKmh = 0;
                RideTrackerStore.save(context);
            }
            call.resolve(statusJson(0));
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        RideTrackerStore.ensureLoaded(context);
        // from is the index of the first point to send; e.g. with 50 stored points and from 48,
        // only the last two are returned while pointCount stays 50.
        Integer from = call.getInt("from", 0);
        call.resolve(statusJson(from != null ? from : 0));
    }

    @PluginMethod
    public void clear(PluginCall call) {
        Context context = getContext();
        RideTrackerStore.ensureLoaded(context);
        // Any running service is told to finish before the store is wiped and saved empty.
        RideTrackingService service = RideTrackingService.getInstance();
        if (service != null) {
            service.finishTracking();
        }
        RideTrackerStore.reset();
        RideTrackerStore.save(getContext());
        call.resolve();
    }

    @PluginMethod
    public void addDistance(PluginCall call) {
        Context context = getContext();
        RideTrackerStore.ensureLoaded(context);

        Double km = call.getDouble("km");
        // NaN needs its own test because every comparison with NaN is false and it would pass the
        // range check; only values in (0, 1000] are accepted.
        if (km == null || Double.isNaN(km) || km <= 0 || km > 1000) {
            call.reject("Jumlah kilometer tidak valid.");
            return;
        }

        // Held under LOCK, the same monitor statusJson and the store methods use.
        synchronized (RideTrackerStore.LOCK) {
            RideTrackerStore.distanceKm = Math.max(0, RideTrackerStore.distanceKm + km);
        }
        RideTrackerStore.save(context);

        RideTrackingService service = RideTrackingService.getInstance();
        if (service != null) {
            // The notification refresh is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(service::refreshNotification);
        }

        call.resolve(statusJson(0));
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        Context context = getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Already exempt: resolve without opening any screen.
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            call.resolve();
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // If the per-app request screen cannot open, the general battery optimization list is
            // tried; the call is rejected only when both fail.
            try {
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                call.resolve();
            } catch (Exception fallbackError) {
                call.reject("Tidak bisa membuka pengaturan baterai.");
            }
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below API 33 posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < 33) {
            call.resolve();
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            call.resolve();
            return;
        }

        requestPermissionForAlias("notifications", call, "notificationsCallback");
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Tidak bisa membuka pengaturan aplikasi.");
        }
    }

    // Everything is read under LOCK so the fields and the point list come from one consistent
    // moment.
    private JSObject statusJson(int from) {
        JSObject out = new JSObject();
        synchronized (RideTrackerStore.LOCK) {
            long now = System.currentTimeMillis();
            // Sesi yang berjalan lebih dari 12 jam dianggap sudah selesai.
            if (RideTrackerStore.active && RideTrackerStore.startedAt > 0 && now - RideTrackerStore.startedAt > 43200000L) {
                RideTrackerStore.active = false;
                // The end time is the last GPS fix when there is one, so hours after the last fix
                // are not counted; with no fix it falls back to now.
                RideTrackerStore.endedAt = RideTrackerStore.lastFixAt > 0 ? RideTrackerStore.lastFixAt : now;
                RideTrackerStore.speedKmh = 0;
                RideTrackerStore.save(getContext());
            }

            long startedAt = RideTrackerStore.startedAt;
            // An active ride is measured up to now; e.g. started 90 000 ms ago gives durationSec
            // 90.0.
            long endedAt = RideTrackerStore.active ? now : (RideTrackerStore.endedAt > 0 ? RideTrackerStore.endedAt : now);
            double durationSec = startedAt > 0 ? Math.max(0, (endedAt - startedAt) / 1000.0) : 0;
            // With no fix at all lastFixAt is 0, so the gap is huge and stale is true; stale speed
            // is reported as 0.
            boolean stale = now - RideTrackerStore.lastFixAt > 6000;
            int size = RideTrackerStore.points.size();
            // from is clamped to [0, size]: a negative value sends every point, a value past the
            // end sends none.
            int start = Math.max(0, Math.min(from, size));

            JSArray points = new JSArray();
            for (int i = start; i < size; i++) {
                double[] point = RideTrackerStore.points.get(i);
                JSArray item = new JSArray();
                item.put(Double.valueOf(point[0]));
                item.put(Double.valueOf(point[1]));
                points.put(item);
            }

            out.put("active", RideTrackerStore.active);
            out.put("pending", RideTrackerStore.hasPending());
            out.put("startedAt", startedAt);
            // The stored endedAt is sent as is, so it is 0 during an active ride even though the
            // duration uses now.
            out.put("endedAt", RideTrackerStore.endedAt);
            out.put("distanceKm", RideTrackerStore.distanceKm);
            out.put("durationSec", durationSec);
            out.put("speedKmh", RideTrackerStore.active && !stale ? RideTrackerStore.speedKmh : 0.0);
            out.put("maxSpeedKmh", RideTrackerStore.maxSpeedKmh);
            out.put("motorName", RideTrackerStore.motorName);
            out.put("hasFix", RideTrackerStore.lastFixAt > 0);
            out.put("lastLat", RideTrackerStore.lastLat);
            out.put("lastLng", RideTrackerStore.lastLng);
            out.put("accuracy", RideTrackerStore.lastAccuracy);
            out.put("pointCount", size);
            out.put("points", points);
        }
        return out;
    }
}
