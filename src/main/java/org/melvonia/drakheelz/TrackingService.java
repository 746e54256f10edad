/*
 * Runs a foreground service that receives every GPS fix, rebroadcasts it inside the app, and
 * uploads it while a ride is being recorded. onStartCommand must run first, because it opens the
 * "drakheelz_tracking" preferences that onLocationChanged, setRecording and upload all read. The
 * recording flag and startedAt live in those preferences, so they outlast the service, and each
 * change is broadcast as RIDE_STATE. In manual mode a ride starts with the command. In automatic
 * mode, onLocationChanged starts and ends rides from the fix speed and the fix times.
 */
package org.melvonia.drakheelz;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.location.LocationListenerCompat;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class TrackingService extends Service implements LocationListenerCompat {
    // An automatic ride begins at this speed (m/s) and ends after standing still this long (ms).
    static final float MOVING_SPEED = 2.5f;
    /**
     * 3 × 60 × 1000 = 180000 ms, measured between Location.getTime values of fixes, not against
     * the device clock.
     */
    static final long STILL_WAIT = 3 * 60 * 1000;
    private SharedPreferences prefs;
    private boolean automatic;
    /**
     * Zero means no still period is running; otherwise it holds the time of the first slow fix.
     */
    private long stillSince;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("drakheelz_tracking", MODE_PRIVATE);
        // startForegroundService needs this, even for STOP.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("tracking", NotificationManagerCompat.IMPORTANCE_LOW).setName("Ride tracking").build());
        startForeground(1, new NotificationCompat.Builder(this, "tracking").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Tracking your rides").build());
        if ("org.melvonia.drakheelz.STOP".equals(intent.getAction())) {
            setRecording(false);
            // Without this, fixes would keep arriving after stopSelf.
            getSystemService(LocationManager.class).removeUpdates(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any action other than AUTO, including none, is a manual start, which turns recording on
        // at once; in automatic mode recording stays as it is until a fast fix arrives.
        automatic = "org.melvonia.drakheelz.AUTO".equals(intent.getAction());
        if (!automatic) setRecording(true);
        // A minimum time and distance of 0 deliver every fix the GPS provider produces.
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location location) {
        sendBroadcast(new Intent("org.melvonia.drakheelz.LOCATION").setPackage(getPackageName())
            .putExtra("lat", location.getLatitude()).putExtra("lon", location.getLongitude()).putExtra("speed", (double) location.getSpeed()));
        // Traced with the test's fixes: speed 9 at 6000 starts a ride; 0 at 11000 sets stillSince
        // to 11000; 0 at 186000 is 175000 ms later, still short of the wait; 0 at 191000 reaches
        // 180000 and ends the ride. Any fast fix resets the timer, and in manual mode none of
        // these branches runs.
        if (automatic && location.getSpeed() >= MOVING_SPEED) {
            stillSince = 0;
            setRecording(true);
        } else if (automatic && stillSince == 0) {
            stillSince = location.getTime();
        } else if (automatic && location.getTime() - stillSince >= STILL_WAIT) {
            setRecording(false);
        }
        // This runs after the state change, so the fix that starts a ride is uploaded and the fix
        // that ends it is not.
        if (prefs.getBoolean("recording", false)) upload(location);
    }

    private void setRecording(boolean recording) {
        // A repeated call does nothing, so startedAt keeps the first start time and no duplicate
        // RIDE_STATE is sent.
        if (recording == prefs.getBoolean("recording", false)) return;
        long startedAt = recording ? System.currentTimeMillis() : 0;
        // apply updates the in-memory values at once, so the read in onLocationChanged already
        // sees the new flag.
        prefs.edit().putBoolean("recording", recording).putLong("startedAt", startedAt).apply();
        sendBroadcast(new Intent("org.melvonia.drakheelz.RIDE_STATE").setPackage(getPackageName())
            .putExtra("recording", recording).putExtra("startedAt", startedAt));
    }

    private void upload(Location location) {
        String url = prefs.getString("serverUrl", "") + "/vehicles/" + prefs.getInt("vehicleId", 0) + "/positions";
        String token = prefs.getString("token", "");
        // The values are gathered on the calling thread before the request thread starts.
        byte[] body = new JSONObject(Map.of("lat", location.getLatitude(), "lon", location.getLongitude(), "speed", location.getSpeed(),
            "time", location.getTime(), "startedAt", prefs.getLong("startedAt", 0))).toString().getBytes();
        // A new thread is used for each fix, because Android forbids network access on the main
        // thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.getOutputStream().write(body);
                // Reading the response code sends the request and waits for the reply. The code is
                // not checked, and an IOException drops this fix without a retry.
                connection.getResponseCode();
            } catch (IOException ignored) {}
        }).start();
    }
}
