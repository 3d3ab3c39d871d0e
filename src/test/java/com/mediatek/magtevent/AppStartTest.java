/*
 * Tests how the app's services are started and stopped. The boot-completed broadcast starts
 * GameEventService, which runs in the foreground. Two custom broadcasts start or stop
 * GameEventService or GameStateReceiver, according to a boolean "service" extra, and do nothing
 * without it. The event service registers its app event handler when created and unregisters it
 * when destroyed. A further test checks that the device id is computed once and that no licence is
 * returned for it.
 */
package com.mediatek.magtevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtlicense.MAGTAppLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric delivers broadcasts on the main looper, so it is idled to run the receivers
     * before the test looks at started services.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsEventServiceInForeground() {
        assertEquals(1, GameEventService.CheckAppServiceSupportOrExit());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameEventService.class.getName(), started.getComponent().getClassName());
        // The service is built with the very intent the broadcast started, just as the system
        // would create it.
        GameEventService service = Robolectric.buildService(GameEventService.class, started).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void eventServiceStartsAndStopsOnRequest() {
        broadcast(new Intent(MAGTEventAppReceiver.ACTION_START_SERVICE));
        // Without the "service" extra, the broadcast neither starts nor stops anything.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
        broadcast(new Intent(MAGTEventAppReceiver.ACTION_START_SERVICE).putExtra("service", true));
        assertEquals(GameEventService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        broadcast(new Intent(MAGTEventAppReceiver.ACTION_START_SERVICE).putExtra("service", false));
        assertEquals(GameEventService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stateReceiverStartsWithExtrasAndStops() {
        // The "duration" extra reaches GameStateReceiver as "timeout" with the same value, 5000.
        broadcast(new Intent(MAGTEventAppReceiver.ACTION_START_STATE_RECEIVER).putExtra("service", true)
                .putExtra("packageName", "com.landaRen.Yuanshen").putExtra("serviceName", "gamestateservice").putExtra("duration", 5000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameStateReceiver.class.getName(), started.getComponent().getClassName());
        assertEquals("com.landaRen.Yuanshen", started.getStringExtra("packageName"));
        assertEquals("gamestateservice", started.getStringExtra("serviceName"));
        assertEquals(5000, started.getIntExtra("timeout", 0));
        broadcast(new Intent(MAGTEventAppReceiver.ACTION_START_STATE_RECEIVER).putExtra("service", false));
        assertEquals(GameStateReceiver.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void eventServiceRegistersAndUnregistersHandler() {
        MAGTService.GetInstance().isMAGTReady = true;
        ServiceController<GameEventService> controller = Robolectric.buildService(GameEventService.class).create().startCommand(0, 1);
        GameEventService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's small icon id must resolve to the app's launcher mipmap,
        // as the next assertion checks.
        assertEquals(2130903040, notification.getSmallIcon().getResId());
        assertEquals("com.mediatek.magtapp:mipmap/ic_launcher", service.getResources().getResourceName(2130903040));
        assertTrue(MAGTExtensionAPI.appEventCallbacks.contains(service.appEventHandler));
        // The log must contain 32 lowercase hex digits, the length of an MD5 digest written in
        // hex.
        assertTrue(ShadowLog.getLogsForTag(GameEventService.TAG).stream()
                .anyMatch(log -> log.msg.matches("MD5 of package com.mediatek.magtapp = [0-9a-f]{32}")));
        controller.destroy();
        assertFalse(MAGTExtensionAPI.appEventCallbacks.contains(service.appEventHandler));
    }

    @Test
    public void deviceIdIsMadeOnce() {
        String id = MAGTAppLicense.requestDeviceId();
        assertFalse(id.isEmpty());
        // The second call returns the very same String instance, so the id is kept and not
        // computed again.
        assertSame(id, MAGTAppLicense.requestDeviceId());
        // The licence request gives back an empty string for this device id and package.
        assertEquals("", new MAGTAppLicense().requestAppLicense(id, "com.landaRen.Yuanshen"));
    }
}
