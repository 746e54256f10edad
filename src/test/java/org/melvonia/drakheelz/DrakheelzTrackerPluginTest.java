/*
 * Reruns the TrackerExample scenario and then checks the whole transcript of call results and
 * listener events, in order. Thirteen-digit millisecond times are replaced by T, so the wall-clock
 * startedAt values compare. It also checks the permission request, the settings screen that was
 * opened, and how many uploads the server received.
 */
package org.melvonia.drakheelz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.List;

public class DrakheelzTrackerPluginTest extends TrackerExample {
    // Every job and refusal; T is a timestamp.
    @Override @Test public void run() throws Exception {
        super.run();
        // The speed is appended to this prefix, giving 12.5, 9 or 0 to match the fed fixes.
        String position = "location {\"lat\":48.137,\"lon\":11.575,\"speed\":";
        String refused = "configure: Server, login, and vehicle are required";
        String still = position + "0}";
        String ride = "rideState {\"recording\":true,\"startedAt\":T}";
        String end = "rideState {\"recording\":false,\"startedAt\":0}";
        // In the automatic part, the position at speed 9 comes before the ride event, because the
        // service broadcasts the fix before it changes state. The third still fix comes just
        // before the end event. The fix fed after handleOnDestroy adds nothing here.
        assertEquals(List.of("startManual: Sign in and select a vehicle first", refused, refused, "configure: {}",
            "startAutomatic: Location permission is required",
            "requestPermissions: Precise location permission is required",
            "requestPermissions: {\"backgroundSettingsRequired\":true}", "startManual: {}", ride, position + "12.5}",
            "getStatus: {\"automatic\":false,\"recording\":true,\"startedAt\":T,\"backgroundPermission\":false}",
            "stopTracking: {}", end, "startAutomatic: {}", position + "9}", ride, still, still, still, end,
            "getStatus: {\"automatic\":true,\"recording\":false,\"startedAt\":0,\"backgroundPermission\":false}").toString(),
            transcript.toString().replaceAll("\\d{13}", "T"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Five uploads are expected: 12.5 in the manual ride, then 9 at 6000, 0 at 11000, 0 at
        // 186000 and 9 at 300000. The fix at 191000 ends the ride first, so it is not sent.
        assertEquals(5, server.positions.stream().filter(received -> received.startsWith("7 demo-token {")).count());
    }
}
