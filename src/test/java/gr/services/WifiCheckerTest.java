/*
 * Two Robolectric tests of the WifiChecker service. The first switches the shadow WifiManager off
 * and then on between two start commands, and reads the lines logged under the tag "WifiChecker".
 * The second builds MainActivity and then calls the default uncaught-exception handler that is in
 * place after setup. It expects a WifiChecker start, and it expects the crash to reach the handler
 * that was installed before the activity.
 */
package gr.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import gr.obtedex.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiCheckerTest {

    @Test
    public void checksTheWifiStateEachTimeItStarts() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ServiceController<WifiChecker> checker = Robolectric.buildService(WifiChecker.class).create();
        wifi.setWifiEnabled(false);
        // Each startCommand runs onStartCommand again, so the service logs once per start (start
        // ids 1 and 2).
        checker.startCommand(0, 1);
        wifi.setWifiEnabled(true);
        checker.startCommand(0, 2);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WifiChecker");
        // With wifi off, the whole message is fixed, so it is compared exactly.
        assertEquals("wifi enabled: false, connected: false", logs.get(0).msg);
        // Only the start of the message is checked, so the connected part is not asserted.
        assertTrue(logs.get(1).msg.startsWith("wifi enabled: true"));
    }

    @Test
    public void menuRestartsItAfterAnUncaughtExceptionAndHandsTheExceptionOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before setup, this handler records exceptions instead of ending the run; the
        // last assert expects the crash to be handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        RuntimeException crash = new RuntimeException();
        try {
            MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Clears the services started during setup, so the next started service is the one the
            // crash caused.
            shadowOf(menu).clearStartedServices();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(WifiChecker.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        } finally {
            // Restored in finally, so later tests in the same process get the original handler
            // even when an assert fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertEquals(List.of(crash), handedOn);
    }
}
