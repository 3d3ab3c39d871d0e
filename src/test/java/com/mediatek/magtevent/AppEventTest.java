/*
 * Tests how the app event handler follows a game's activities. Creating GameEventService registers
 * its handler with the extension API. A resume of the tracked package starts GameStateReceiver,
 * while events from other packages are ignored. ActivityRecord keeps counts per status, and
 * PackageRecord reduces its activities to one status, with dead ranking above resumed and resumed
 * above paused. CheckPackageActive turns that status and the receiver's connected flag into a
 * code, and decides whether the package entry and its receiver service are dropped.
 */
package com.mediatek.magtevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtevent.data.ActivityRecord;
import com.mediatek.magtevent.data.PackageRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEventTest {
    private static final String GAME = "com.landaRen.Yuanshen";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * GameStateReceiver keeps its connections in a static registry keyed by package, so the GAME
     * entry is cleared after each test to keep it from leaking into the next one.
     */
    @After
    public void tearDown() {
        GameStateReceiver.RemoveAppReceiver(GAME);
    }

    private AppEventHandler handler() {
        return Robolectric.buildService(GameEventService.class).create().get().appEventHandler;
    }

    @Test
    public void trackedResumeStartsStateReceiver() throws Exception {
        AppEventHandler handler = handler();
        assertTrue(MAGTExtensionAPI.appEventCallbacks.contains(handler));
        handler.OnAppStateChanged("com.other.app", "Main", 50, 1, 1000);
        handler.OnAppStateChanged(GAME, "Main", 100, 1, 1000);
        Intent started = null;
        // The service start does not happen at once, so the test polls up to 100 times, 50 ms
        // apart, and idles the main looper each time so that posted work runs.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(GameStateReceiver.class.getName(), started.getComponent().getClassName());
        assertEquals(GAME, started.getStringExtra("packageName"));
        assertEquals("gamestateservice", started.getStringExtra("serviceName"));
        assertEquals(100000, started.getIntExtra("timeout", 0));
        // Exactly one start is expected, and the event for the other package adds nothing to
        // packageMap.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(handler.packageMap.containsKey("com.other.app"));
    }

    @Test
    public void activityRecordCounts() {
        ActivityRecord act = new ActivityRecord(GAME, "Main", 100, ActivityRecord.STATUS_RESUME, 1000);
        assertTrue(act.IsAlive());
        act.UpdateRecord(100, ActivityRecord.STATUS_PAUSED, 1000);
        assertFalse(act.IsAlive());
        assertTrue(act.IsPaused());
        // After resume, pause, resume, resume, pause, the record still counts as alive and not
        // paused, so these flags follow the counts rather than the last update.
        act.UpdateRecord(100, ActivityRecord.STATUS_RESUME, 1000);
        act.UpdateRecord(100, ActivityRecord.STATUS_RESUME, 1000);
        act.UpdateRecord(100, ActivityRecord.STATUS_PAUSED, 1000);
        assertTrue(act.IsAlive());
        assertFalse(act.IsPaused());
        act.UpdateRecord(100, ActivityRecord.STATUS_DEAD, 1000);
        assertTrue(act.IsDead());
        // A different pid and uid replace the record's values, and the counters are reset to a
        // single count.
        act.UpdateRecord(200, ActivityRecord.STATUS_PAUSED, 1001);
        assertArrayEquals(new int[]{1, 0, 0, 0}, act.acts);
        assertEquals(200, act.pid);
        assertEquals(1001, act.uid);
        assertFalse(act.IsDead());
    }

    @Test
    public void packageRecordPrefersDeadThenAliveThenPaused() {
        PackageRecord pkg = new PackageRecord(100, GAME);
        // A package with no activity records reports DEAD.
        assertEquals(ActivityRecord.STATUS_DEAD, pkg.CheckActivity(GAME));
        pkg.AddActivityRecord(GAME, "Paused", 100, ActivityRecord.STATUS_PAUSED, 1000);
        assertEquals(ActivityRecord.STATUS_PAUSED, pkg.CheckActivity(GAME));
        pkg.AddActivityRecord(GAME, "Main", 100, ActivityRecord.STATUS_RESUME, 1000);
        assertEquals(ActivityRecord.STATUS_RESUME, pkg.CheckActivity(GAME));
        pkg.AddActivityRecord(GAME, "Dead", 100, ActivityRecord.STATUS_DEAD, 1000);
        // One dead activity outranks resumed and paused ones in the summary.
        assertEquals(ActivityRecord.STATUS_DEAD, pkg.CheckActivity(GAME));
    }

    @Test
    public void checkPackageActiveActsOnTheSummary() {
        AppEventHandler handler = handler();
        handler.checkPackage = GAME;
        // With no records for checkPackage, the result is -1.
        assertEquals(-1, handler.CheckPackageActive());
        handler.AddActivityRecord(GAME, "Main", 100, ActivityRecord.STATUS_RESUME, 1000);
        // This uses the same activity name with a new pid, so it updates the Main record and adds
        // no second entry.
        handler.AddActivityRecord(GAME, "Main", 200, ActivityRecord.STATUS_DEAD, 1000);
        // While checkTime is Long.MAX_VALUE the check returns -1 even with records present; with 0
        // it goes ahead.
        handler.checkTime = Long.MAX_VALUE;
        assertEquals(-1, handler.CheckPackageActive());
        handler.checkTime = 0;
        // Allocates the receiver entry that CheckPackageActive consults; the test toggles its
        // connected flag by hand.
        GameStateReceiver.GameServiceConnection conn = GameStateReceiver.AllocateAppReceiver(null, GAME);
        conn.connected = true;
        assertEquals(1, handler.CheckPackageActive());
        assertEquals(1, handler.packageMap.get(GAME).size());
        handler.AddActivityRecord(GAME, "Main", 100, ActivityRecord.STATUS_PAUSED, 1000);
        handler.AddActivityRecord(GAME, "Main", 100, ActivityRecord.STATUS_DEAD, 1000);
        conn.connected = false;
        // With the receiver disconnected, a dead package returns 3 but is kept, and no stop is
        // posted.
        assertEquals(3, handler.CheckPackageActive());
        assertTrue(handler.packageMap.containsKey(GAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStoppedService());
        handler.AddActivityRecord(GAME, "Main", 300, ActivityRecord.STATUS_DEAD, 1000);
        conn.connected = true;
        // With the receiver connected, a dead package also returns 3, but now the package entry is
        // removed and a stop of GameStateReceiver is posted to the main looper.
        assertEquals(3, handler.CheckPackageActive());
        assertFalse(handler.packageMap.containsKey(GAME));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GameStateReceiver.class.getName(), stopped.getComponent().getClassName());
    }
}
