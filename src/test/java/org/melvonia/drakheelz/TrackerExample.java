/*
 * Drives DrakheelzTrackerPlugin under Robolectric as the host app would. It calls plugin methods
 * by name and records every result, error and listener event in one ordered transcript. It then
 * runs TrackingService by hand on the intent the plugin queued, feeds simulated GPS fixes, and
 * lets a local TrackingServer collect the uploads. The server must exist before configure, which
 * reads its port.
 */
package org.melvonia.drakheelz;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvonia.drakheelz.server.TrackingServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// The start: the host's part, as Capacitor and Android do it. Run: mvn -q test -Dtest=TrackerExample
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final DrakheelzTrackerPlugin plugin = new DrakheelzTrackerPlugin();
    final List<String> transcript = new ArrayList<>();
    TrackingServer server;
    /**
     * Created on the first start and reused, so fields such as automatic and stillSince persist,
     * as in one running service.
     */
    TrackingService service;

    {
        // Set before load and before any call, since the stub's getActivity and getContext return
        // this field.
        plugin.activity = activity;
        plugin.load();
        // Events go into the same list as call results, so their order relative to the calls is
        // kept.
        plugin.listeners.add((event, data) -> transcript.add(event + " " + data));
    }

    void call(String method, JSObject data) throws ReflectiveOperationException {
        PluginCall call = new PluginCall(data);
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        // The call runs synchronously; if it neither resolves nor rejects, "null" is recorded.
        transcript.add(method + ": " + (call.error == null ? call.result : call.error));
    }

    void call(String method) throws ReflectiveOperationException { call(method, new JSObject()); }

    void configure(String token, long vehicleId) throws ReflectiveOperationException {
        // Port 0 lets the OS pick a free port, which is read back here.
        String url = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/";
        call("configure", new JSObject().put("serverUrl", url).put("token", token).put("vehicleId", vehicleId));
    }

    // Runs TrackingService on the intent that the method starts.
    void start(String method) throws ReflectiveOperationException {
        call(method);
        // Robolectric only records the started service, so the test takes the intent and calls
        // onStartCommand itself.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(TrackingService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Runs the main-looper tasks the command queued, such as broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void feed(float speed, long time) {
        Location location = new Location("gps");
        location.setLatitude(48.137);
        location.setLongitude(11.575);
        location.setSpeed(speed);
        location.setTime(time);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void run() throws Exception {
        server = new TrackingServer(0);
        call("startManual");
        // A blank token and then vehicle 0 are each refused, before the valid configuration.
        configure(" ", 7);
        configure("demo-token", 0);
        configure("demo-token", 7);
        call("startAutomatic");
        // Coarse location alone is refused; precise location is granted next.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        call("requestPermissions");
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        call("requestPermissions");
        start("startManual");
        feed(12.5f, 1_000);
        call("getStatus");
        start("stopTracking");
        start("startAutomatic");
        feed(9, 6_000);
        feed(0, 11_000);
        // 186000 ms is 175000 after the still start at 11000, so the ride continues; the next fix
        // reaches 180000.
        feed(0, 6_000 + TrackingService.STILL_WAIT);
        feed(0, 11_000 + TrackingService.STILL_WAIT);
        call("getStatus");
        // The app closes; tracking goes on.
        plugin.handleOnDestroy();
        feed(9, 300_000);
        // Uploads run on background threads, so this waits up to 100 × 50 ms = 5 s for five
        // positions.
        for (int i = 0; i < 100 && server.positions.size() < 5; i++) Thread.sleep(50);
        server.server.stop(0);
        transcript.forEach(System.out::println);
    }
}
