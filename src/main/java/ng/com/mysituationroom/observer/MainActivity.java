package ng.com.mysituationroom.observer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // plugins must be registered before super.onCreate
        registerPlugin(MeshPlugin.class);
        registerPlugin(LiveWatchPlugin.class);
        super.onCreate(savedInstanceState);
        // Ask up front for the runtime permissions the web page needs.
        java.util.List<String> need = new java.util.ArrayList<>();
        String[] want = new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        for (String p : want) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        // Notifications: needed to ring for a live request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
               != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.POST_NOTIFICATIONS);
        // Offline mesh over Nearby Connections: Bluetooth and nearby Wi-Fi
        // permissions, or fine location before Android 13.
        java.util.List<String> near = new java.util.ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            near.add(Manifest.permission.BLUETOOTH_SCAN);
            near.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            near.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) near.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) near.add(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String p : near) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED && !need.contains(p)) need.add(p);
        }
        if (!need.isEmpty()) ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 9701);
    }

    // the service reads this flag so it never rings over a visible app
    @Override public void onResume() { super.onResume(); LiveWatchService.foreground = true; }
    @Override public void onPause() { super.onPause(); LiveWatchService.foreground = false; }
}
