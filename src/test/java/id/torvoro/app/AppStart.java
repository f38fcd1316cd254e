/*
 * Runs one ride end to end the way the page would: it launches the activity, grants fine location,
 * calls start, builds the service the app asked for, feeds each fix through the location manager,
 * then calls status and stop and prints each answer. Each fix lands two seconds after the previous
 * one, so the printed speeds follow from those gaps.
 */
package id.torvoro.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric (see README): launches MainActivity, then plays the page's
 * part: start with a motor name, GPS fixes through the location manager, status and stop.
 * -Dmotor="..." and -Dfixes="lat,lng;lat,lng;..." change the example.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "id.torvoro.app")
public class AppStart {
    @Test
    public void run() throws Exception {
        String motor = System.getProperty("motor", "Vario 125");
        String fixes = System.getProperty("fixes",
                "-6.17540,106.82720;-6.17552,106.82730;-6.17564,106.82740;-6.17576,106.82750;-6.17588,106.82760");
        MainActivity activity = Host.launch();
        Host.grantLocation();
        print("start", Host.call(activity, "start", new JSONObject().put("motorName", motor).toString()));
        // The start call only asks for the service, so building it here is what gives the fixes
        // below a running service to reach.
        Host.startedService();
        // Pairs are split on ';' and then on ','; each part is trimmed, a pair without a comma
        // throws, and every fix gets 5 m accuracy.
        for (String fix : fixes.split(";")) {
            String[] latLng = fix.split(",");
            Host.fix(Host.at(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()), 5));
        }
        print("status", Host.call(activity, "status", "{}"));
        print("stop", Host.call(activity, "stop", "{}"));
    }

    private static void print(String method, JSONObject answer) throws Exception {
        System.out.println("RideTracker." + method + " -> " + answer.get(answer.getBoolean("success") ? "data" : "error"));
    }
}
