/*
 * Tests GameStateReceiver's binding to the game's state service. The receiver binds by the action
 * named in serviceName within the game package and registers the game's binder with the extension
 * API. It also registers a receiver with the game, whose callbacks go to a platform receiver if
 * one is registered and otherwise to configData. The tests cover giving up when the bind fails,
 * cleanup on destroy and on disconnect, and the reference-counted shared MAGTService. setUp routes
 * bind requests to local GameStateService objects, and because connections complete on other
 * threads, the helpers poll.
 */
package com.mediatek.magtevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.landaRen.GameStateService.GameStateService;
import com.landaRen.GameStateService.IGameStateServiceReceiver;
import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtevent.connection.YuanshenConnection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameConnectionTest {
    private static final String GAME = "com.landaRen.Yuanshen";
    private final Application app = RuntimeEnvironment.getApplication();
    private final GameStateService game = new GameStateService("2.1");
    private final ComponentName gameComponent = new ComponentName(GAME, GAME + ".GameStateService");
    private ServiceController<GameStateReceiver> controller;

    @Before
    public void setUp() {
        // Robolectric answers a bind for action "gamestateservice" in the GAME package with the
        // local game object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("gamestateservice").setPackage(GAME), gameComponent, game);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        MAGTService.GetInstance().isMAGTReady = true;
    }

    @After
    public void tearDown() {
        // Destroying the service unregisters and unbinds, so the static maps start empty in the
        // next test.
        if (controller != null) controller.destroy();
    }

    private Intent start(String packageName) {
        return new Intent(app, GameStateReceiver.class).putExtra("packageName", packageName).putExtra("serviceName", "gamestateservice");
    }

    private YuanshenConnection awaitConnected(String packageName) throws InterruptedException {
        GameStateReceiver.GameServiceConnection conn = GameStateReceiver.GetAppReceiver(packageName);
        // Polls for up to about 2 seconds, in steps of 20 ms, idling the main looper each time so
        // the connection callback can run.
        for (int i = 0; i < 100 && !conn.connected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(conn.connected);
        return (YuanshenConnection) conn;
    }

    private YuanshenConnection connect() throws InterruptedException {
        controller = Robolectric.buildService(GameStateReceiver.class, start(GAME)).create().startCommand(0, 1);
        YuanshenConnection conn = awaitConnected(GAME);
        // The bind thread looks at the connection once more a second after binding: let it end.
        Thread.sleep(1100);
        return conn;
    }

    @Test
    public void bindsGameAndRegistersWithPlatform() throws Exception {
        YuanshenConnection conn = connect();
        // Robolectric hands over the local object, so the connection holds the game itself rather
        // than a proxy.
        assertSame(game, conn.binder);
        assertSame(game, MAGTExtensionAPI.eventServices.get(GAME));
        assertEquals(1, game.receivers.size());
        assertTrue(ShadowLog.getLogsForTag(YuanshenConnection.TAG).stream().anyMatch(log -> log.msg.contains("(Version: 2.1)")));
        GameStateReceiver service = controller.get();
        // A second start for a package that is already connected keeps the existing connection and
        // its startId of 1, and does not stop the service.
        service.onStartCommand(start(GAME), 0, 2);
        assertSame(conn, GameStateReceiver.GetAppReceiver(GAME));
        assertEquals(1, conn.startId);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // An empty package name, and then an unknown package, each make the service stop itself
        // with that call's startId, and no entry is left for the unknown package.
        service.onStartCommand(start(""), 0, 3);
        assertEquals(3, shadowOf(service).getStopSelfId());
        service.onStartCommand(start("com.other.app"), 0, 4);
        assertEquals(4, shadowOf(service).getStopSelfId());
        assertNull(GameStateReceiver.GetAppReceiver("com.other.app"));
    }

    @Test
    public void gamesStartedTogetherBindTheirOwnServices() throws Exception {
        String other = "com.landaRen.GenshinImpact";
        GameStateService otherGame = new GameStateService("2.1");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("gamestateservice").setPackage(other), new ComponentName(other, other + ".GameStateService"), otherGame);
        controller = Robolectric.buildService(GameStateReceiver.class, start(GAME)).create();
        // With the flag false, both starts are held back together for 300 ms; after that each
        // package must still bind its own service, not share one.
        MAGTService.GetInstance().isMAGTReady = false;
        controller.startCommand(0, 1);
        controller.get().onStartCommand(start(other), 0, 2);
        Thread.sleep(300);
        MAGTService.GetInstance().isMAGTReady = true;
        YuanshenConnection first = awaitConnected(GAME);
        YuanshenConnection second = awaitConnected(other);
        Thread.sleep(1100);
        assertSame(game, first.binder);
        assertSame(otherGame, second.binder);
    }

    @Test
    public void givingUpRemovesTheEntryAndStopsItsStartId() throws Exception {
        // Makes bindService fail for this action, so the receiver gives up; the test waits up to
        // 15 seconds, in 100 ms steps, for stopSelf with startId 5.
        shadowOf(app).declareActionUnbindable("gamestateservice");
        controller = Robolectric.buildService(GameStateReceiver.class, start(GAME)).create().startCommand(0, 5);
        for (int i = 0; i < 150 && shadowOf(controller.get()).getStopSelfId() != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, shadowOf(controller.get()).getStopSelfId());
        assertNull(GameStateReceiver.GetAppReceiver(GAME));
    }

    @Test
    public void gameStateReachesPlatform() throws Exception {
        connect();
        IGameStateServiceReceiver receiver = game.receivers.get(0);
        receiver.OnGameReady();
        receiver.OnGameState("{\"scene\":1}");
        receiver.OnGameState("{\"scene\":2}");
        assertEquals(Arrays.asList("OnGameReady", "{\"scene\":1}", "{\"scene\":2}"), MAGTExtensionAPI.configData.remove(GAME));
        controller.destroy();

        List<String> platform = new ArrayList<>();
        MAGTExtensionAPI.eventReceivers.put(GAME, new IGameStateServiceReceiver.Stub() {
            public void OnGameReady() {
                platform.add("OnGameReady");
            }

            public void OnGameState(String json) {
                platform.add(json);
            }
        });
        MAGTService.GetInstance().isMAGTReady = true;
        connect();
        // The platform receiver is removed before the events are sent, yet they still reach it, so
        // the receiver is looked up once, at connect time.
        MAGTExtensionAPI.eventReceivers.remove(GAME);
        game.receivers.get(0).OnGameReady();
        game.receivers.get(0).OnGameState("{\"scene\":3}");
        assertEquals(Arrays.asList("OnGameReady", "{\"scene\":3}"), platform);
        assertNull(MAGTExtensionAPI.configData.get(GAME));
    }

    @Test
    public void stopAndGameLossDisconnect() throws Exception {
        YuanshenConnection conn = connect();
        controller.destroy();
        // Destroying the service unregisters the game receiver and the event service, drops the
        // registry entry, unbinds, and removes the notification.
        assertTrue(game.receivers.isEmpty());
        assertFalse(MAGTExtensionAPI.eventServices.containsKey(GAME));
        assertNull(GameStateReceiver.GetAppReceiver(GAME));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());

        MAGTService.GetInstance().isMAGTReady = true;
        conn = connect();
        // Loss of the game does the same cleanup, clears the connected flag, and stops the service
        // with the connection's startId of 1.
        conn.onServiceDisconnected(gameComponent);
        assertTrue(game.receivers.isEmpty());
        assertFalse(MAGTExtensionAPI.eventServices.containsKey(GAME));
        assertFalse(conn.connected);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
        assertEquals(1, shadowOf(controller.get()).getStopSelfId());
    }

    @Test
    public void magtConnectionIsSharedAndCounted() throws Exception {
        Field refCount = MAGTService.class.getDeclaredField("sharedRefCount");
        refCount.setAccessible(true);
        // sharedRefCount is static, so it is reset to 0 through reflection to keep earlier tests
        // from affecting the count.
        refCount.setInt(null, 0);
        MAGTService mgr = MAGTService.GetInstance();
        assertSame(mgr, MAGTService.GetInstance());
        // While the manager is already marked ready, each start returns 0 and only adds to the
        // count.
        assertEquals(0, mgr.StartService(null, start(GAME)));
        assertEquals(0, mgr.StartService(null, start(GAME)));
        mgr.StopService();
        assertTrue(mgr.isMAGTReady);
        // Only the second stop, which balances the second start, clears the ready flag.
        mgr.StopService();
        assertFalse(mgr.isMAGTReady);
        // Once the flag is cleared, a new start returns a negative code, because
        // InitServiceExtension in the extension API shown here always returns -1.
        assertTrue(mgr.StartService(null, start(GAME)) < 0);
        assertFalse(mgr.isMAGTReady);
    }
}
