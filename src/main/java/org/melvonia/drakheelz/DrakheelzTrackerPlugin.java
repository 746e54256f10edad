/*
 * Connects the web layer to a background tracking service. `configure` saves the server URL, token
 * and vehicle id in private shared preferences. Each start method checks that data and precise
 * location before sending an action intent to `TrackingService` as a foreground service. A
 * receiver registered in `load` forwards LOCATION and RIDE_STATE broadcasts to JavaScript as
 * "location" and "rideState" events. Permission requests run as a chain: precise location, then
 * notifications, then a result that says whether background location still has to be granted in
 * system settings.
 */
package org.melvonia.drakheelz;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "DrakheelzTracker",
    permissions = {
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "background", strings = Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public class DrakheelzTrackerPlugin extends Plugin {
    // Assigned in `load`; every plugin method reads or writes it, so `load` must have run first.
    private SharedPreferences prefs;
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            JSObject payload = new JSObject();
            // Missing extras fall back to 0 or false, so a broadcast without coordinates still
            // reaches listeners as lat 0, lon 0.
            if ("org.melvonia.drakheelz.LOCATION".equals(intent.getAction())) {
                payload.put("lat", intent.getDoubleExtra("lat", 0));
                payload.put("lon", intent.getDoubleExtra("lon", 0));
                payload.put("speed", intent.getDoubleExtra("speed", 0));
                notifyListeners("location", payload);
            } else if ("org.melvonia.drakheelz.RIDE_STATE".equals(intent.getAction())) {
                payload.put("recording", intent.getBooleanExtra("recording", false));
                payload.put("startedAt", intent.getLongExtra("startedAt", 0));
                notifyListeners("rideState", payload);
            }
        }
    };

    @Override public void load() {
        prefs = getContext().getSharedPreferences("drakheelz_tracking", Context.MODE_PRIVATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.melvonia.drakheelz.LOCATION");
        filter.addAction("org.melvonia.drakheelz.RIDE_STATE");
        // `RECEIVER_NOT_EXPORTED` limits delivery to broadcasts from this app; the receiver is
        // released in `handleOnDestroy`.
        ContextCompat.registerReceiver(getContext(), updates, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void handleOnDestroy() {
        // Errors are swallowed so destruction still reaches the superclass if the receiver was
        // already unregistered.
        try { getContext().unregisterReceiver(updates); } catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    @PluginMethod public void configure(PluginCall call) {
        String server = call.getString("serverUrl", "");
        String token = call.getString("token", "");
        int vehicleId = call.getInt("vehicleId", 0);
        // Nothing is written when validation fails, so an earlier valid configuration stays in
        // place; a missing vehicleId reads as 0 and is rejected.
        if (server.isBlank() || token.isBlank() || vehicleId <= 0) {
            call.reject("Server, login, and vehicle are required");
            return;
        }
        prefs.edit()
            .putString("serverUrl", server.replaceAll("/+$", ""))
            .putString("token", token)
            .putInt("vehicleId", vehicleId)
            .apply();
        call.resolve();
    }

    @Override
    @PluginMethod public void requestPermissions(PluginCall call) {
        // Only the fine permission is checked, so a user who grants just coarse location is
        // prompted, and `locationPermissionResult` then rejects.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("location", call, "locationPermissionResult");
            return;
        }
        finishPermissionRequest(call);
    }

    @PermissionCallback private void locationPermissionResult(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Precise location permission is required");
            return;
        }
        finishPermissionRequest(call);
    }

    private void finishPermissionRequest(PluginCall call) {
        // Computed before any notification prompt; `notificationPermissionResult` recomputes it
        // because it runs later as a separate callback.
        boolean needsBackgroundSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
        // Notification permission exists only from API 33 (TIRAMISU); if the user denies it, the
        // chain still resolves rather than rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }
        resolvePermissions(call, needsBackgroundSettings);
    }

    @PermissionCallback private void notificationPermissionResult(PluginCall call) {
        boolean needsBackgroundSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
        resolvePermissions(call, needsBackgroundSettings);
    }

    private void resolvePermissions(PluginCall call, boolean needsBackgroundSettings) {
        JSObject result = new JSObject();
        result.put("backgroundSettingsRequired", needsBackgroundSettings);
        // Background location is not requested through a dialog; the app details screen is opened
        // instead, and the call resolves right away with the flag set to true.
        if (needsBackgroundSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
        }
        call.resolve(result);
    }

    @PluginMethod public void startAutomatic(PluginCall call) {
        // `isConfigured` has already rejected the call when it returns false, so this only
        // returns.
        if (!isConfigured(call)) return;
        // Mode is persisted before the service starts, so `getStatus` reports it even while the
        // service is still starting.
        prefs.edit().putBoolean("automatic", true).apply();
        startService("org.melvonia.drakheelz.AUTO");
        call.resolve();
    }

    @PluginMethod public void startManual(PluginCall call) {
        if (!isConfigured(call)) return;
        prefs.edit().putBoolean("automatic", false).apply();
        startService("org.melvonia.drakheelz.MANUAL");
        call.resolve();
    }

    @PluginMethod public void stopTracking(PluginCall call) {
        // Runs without the configuration or permission checks, so stopping works even after
        // preferences are incomplete.
        startService("org.melvonia.drakheelz.STOP");
        call.resolve();
    }

    @PluginMethod public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("automatic", prefs.getBoolean("automatic", false));
        result.put("recording", prefs.getBoolean("recording", false));
        result.put("startedAt", prefs.getLong("startedAt", 0));
        // Below API 29 (Q) there is no separate background permission, so it is reported as
        // granted.
        result.put("backgroundPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        call.resolve(result);
    }

    private boolean isConfigured(PluginCall call) {
        // `serverUrl` is not checked here; only `configure` guarantees it is non-blank.
        if (prefs.getString("token", "").isBlank() || prefs.getInt("vehicleId", 0) <= 0) {
            call.reject("Sign in and select a vehicle first");
            return false;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission is required");
            return false;
        }
        return true;
    }

    private void startService(String action) {
        Intent intent = new Intent(getContext(), TrackingService.class).setAction(action);
        // Uses foreground-service start for every action, including STOP.
        ContextCompat.startForegroundService(getContext(), intent);
    }
}
