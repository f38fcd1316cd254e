package id.torvoro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity hanya mendaftarkan plugin RideTracker sebelum bridge
 * Capacitor membaca konfigurasi aplikasi.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keep this before super.onCreate, because the bridge only exposes plugins registered
        // before it is created.
        registerPlugin(RideTrackerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
