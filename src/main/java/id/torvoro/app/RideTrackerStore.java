/*
 * Holds the single ride session in static fields shared by the plugin and the tracking service,
 * guarded by LOCK, and mirrors them to a private SharedPreferences file. ensureLoaded reads that
 * file once per process; after that, callers change fields and call save to persist them. Track
 * points are kept in memory as [lat, lng] pairs and stored as one JSON array string. speedKmh is
 * never written, so it is zero after every load.
 */
package id.torvoro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONTokener;

public final class RideTrackerStore {
    /**
     * ArrayList is not synchronized, so every read or change of points should hold LOCK, as the
     * methods here do.
     */
    public static final Object LOCK = new Object();
    public static final ArrayList<double[]> points = new ArrayList<>();

    private static final String PREFS = "torvoro_ride";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_STARTED = "startedAt";
    private static final String KEY_ENDED = "endedAt";
    private static final String KEY_DISTANCE = "distanceKm";
    private static final String KEY_MAX = "maxSpeedKmh";
    private static final String KEY_MOTOR = "motorName";
    private static final String KEY_LAST_LAT = "lastLat";
    private static final String KEY_LAST_LNG = "lastLng";
    private static final String KEY_ACCURACY = "lastAccuracy";
    private static final String KEY_LAST_FIX = "lastFixAt";
    private static final String KEY_POINTS = "points";

    public static boolean active = false;
    public static long startedAt = 0;
    public static long endedAt = 0;
    public static double distanceKm = 0;
    public static double speedKmh = 0;
    public static double maxSpeedKmh = 0;
    public static double lastLat = 0;
    public static double lastLng = 0;
    public static double lastAccuracy = 0;
    public static long lastFixAt = 0;
    public static String motorName = "";

    private static boolean loaded = false;

    private RideTrackerStore() {
    }

    /**
     * Only the first call reads preferences; later calls keep the in-memory values even if the
     * file changes.
     */
    public static void ensureLoaded(Context context) {
        if (loaded) return;
        loaded = true;
        load(context);
    }

    public static void reset() {
        synchronized (LOCK) {
            active = false;
            startedAt = 0;
            endedAt = 0;
            distanceKm = 0;
            speedKmh = 0;
            maxSpeedKmh = 0;
            lastLat = 0;
            lastLng = 0;
            lastAccuracy = 0;
            lastFixAt = 0;
            motorName = "";
            points.clear();
        }
    }

    /**
     * True for a finished session with both times set and at least one point, i.e. a ride not yet
     * cleared.
     */
    public static boolean hasPending() {
        synchronized (LOCK) {
            return !active && startedAt > 0 && endedAt > 0 && !points.isEmpty();
        }
    }

    public static int pointCount() {
        synchronized (LOCK) {
            return points.size();
        }
    }

    public static void addPoint(double lat, double lng) {
        synchronized (LOCK) {
            points.add(new double[]{lat, lng});
        }
    }

    /**
     * Scalar doubles are stored as floats and lose precision on reload, e.g. a longitude near 106
     * can only move in steps of about 0.0000076, while points keep full double text in the JSON
     * string.
     */
    public static void save(Context context) {
        synchronized (LOCK) {
            JSONArray arr = new JSONArray();
            for (double[] point : points) {
                JSONArray item = new JSONArray();
                item.put(Double.valueOf(point[0]));
                item.put(Double.valueOf(point[1]));
                arr.put(item);
            }

            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ACTIVE, active)
                    .putLong(KEY_STARTED, startedAt)
                    .putLong(KEY_ENDED, endedAt)
                    .putFloat(KEY_DISTANCE, (float) distanceKm)
                    .putFloat(KEY_MAX, (float) maxSpeedKmh)
                    .putString(KEY_MOTOR, motorName)
                    .putFloat(KEY_LAST_LAT, (float) lastLat)
                    .putFloat(KEY_LAST_LNG, (float) lastLng)
                    .putFloat(KEY_ACCURACY, (float) lastAccuracy)
                    .putLong(KEY_LAST_FIX, lastFixAt)
                    .putString(KEY_POINTS, arr.toString())
                    .apply();
        }
    }

    private static void load(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            active = prefs.getBoolean(KEY_ACTIVE, false);
            startedAt = prefs.getLong(KEY_STARTED, 0);
            endedAt = prefs.getLong(KEY_ENDED, 0);
            distanceKm = prefs.getFloat(KEY_DISTANCE, 0);
            maxSpeedKmh = prefs.getFloat(KEY_MAX, 0);
            motorName = prefs.getString(KEY_MOTOR, "");
            lastLat = prefs.getFloat(KEY_LAST_LAT, 0);
            lastLng = prefs.getFloat(KEY_LAST_LNG, 0);
            lastAccuracy = prefs.getFloat(KEY_ACCURACY, 0);
            lastFixAt = prefs.getLong(KEY_LAST_FIX, 0);
            // Speed is not persisted, so a reloaded session reports no current speed.
            speedKmh = 0;
            points.clear();

            // If the JSON is malformed, loading stops at the first bad text and keeps the points
            // parsed so far, as the entries are read one at a time. Entries with fewer than two
            // values are skipped, and optDouble gives NaN for non-numbers.
            try {
                JSONTokener text = new JSONTokener(prefs.getString(KEY_POINTS, "[]"));
                // A missing key or "[]" reads '[' then ']' and adds nothing; otherwise back()
                // returns the first element's character so nextValue can read it.
                if (text.nextClean() == '[' && text.nextClean() != ']') {
                    text.back();
                    do {
                        Object value = text.nextValue();
                        JSONArray item = value instanceof JSONArray ? (JSONArray) value : null;
                        if (item != null && item.length() >= 2) {
                            // For example "[[1.5,2.5],[3]]" yields one point; [3] is skipped for
                            // having fewer than two values.
                            points.add(new double[]{item.optDouble(0), item.optDouble(1)});
                        }
                    } while (text.nextClean() == ',');
                }
            } catch (Exception ignored) {
            }
        }
    }
}
