/*
 * Links a game's "gamestateservice" binder to MAGT for three game package names, which
 * RegisterFactory maps to the same factory. When the game service binds, onServiceConnected wraps
 * its binder and calls Reconnect. Reconnect registers that binder with MAGTExtensionAPI, fetches
 * MAGT's event receiver, registers a local Stub with the game and links to its death. The Stub
 * forwards game-state JSON and ready events to MAGT's receiver when one was obtained, and
 * otherwise to reporter[0]. Disconnect undoes both registrations under _stateLock.
 * onServiceDisconnected has the owning GameStateReceiver drop this connection and stop itself.
 */
package com.mediatek.magtevent.connection;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtevent.GameStateReceiver;
import com.mediatek.magtevent.GameStateReceiver.GameServiceConnection;
import com.mediatek.magtevent.GameStateReceiver.IGameConnectionFactory;
import com.landaRen.GameStateService.IGameStateService;
import com.landaRen.GameStateService.IGameStateServiceReceiver;

import java.util.Arrays;

public class YuanshenConnection extends GameServiceConnection {
    public static final String TAG = "MAGT-YuanshenReceiver";

    public YuanshenConnection(GameStateReceiver receiver) {
        super(receiver);
        // Points the Stub's fallback path at this connection, used whenever MAGT supplies no event
        // receiver.
        reporter[0] = this;
    }

    public static void RegisterFactory() {
        String[] names = new String[]{
                "com.landaRen.Yuanshen",
                "com.landaRen.yuanshencb",
                "com.landaRen.GenshinImpact"
        };
        // Each name gets its own identical factory; putting a name already in the shared map
        // replaces its earlier factory.
        Arrays.asList(names).forEach(name -> {
            IGameConnectionFactory factory = new IGameConnectionFactory() {
                @Override
                public GameServiceConnection CreateInstance(GameStateReceiver stateReceiver) {
                    return new YuanshenConnection(stateReceiver);
                }

                @Override
                public String GetConnectServiceName() {
                    // The connection factory reports this name as the service to connect to for
                    // these packages.
                    return "gamestateservice";
                }
            };
            connectionFactoryHashMap.put(name, factory);
        });
    }

    public IGameStateService service;
    public IBinder binder;

    /**
     * Stays null unless GetEventReceiver returns a binder, in which case it takes priority over
     * reporter[0] for every forwarded event.
     */
    private IGameStateServiceReceiver _magtReceiver = null;
    /**
     * Registered with the game service in Reconnect and unregistered in Disconnect; the same
     * instance must be used for both calls.
     */
    private IGameStateServiceReceiver _gameStateReceiver = new IGameStateServiceReceiver.Stub() {
        @Override
        public void OnGameState(String json) {
            try {
                Log.i(TAG, "OnGameState: " + json);
                if (_magtReceiver != null) _magtReceiver.OnGameState(json);
                else if (reporter[0] != null) reporter[0].OnGameState(json);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void OnGameReady() {
            try {
                Log.i(TAG, "OnGameReady");
                if (_magtReceiver != null) _magtReceiver.OnGameReady();
                else if (reporter[0] != null) reporter[0].OnGameReady();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };


    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        Log.d(TAG, "connect component: " + name);
        // The raw binder is kept as well, because RegisterEventService and linkToDeath need the
        // IBinder rather than the interface.
        service = IGameStateService.Stub.asInterface(ibinder);
        binder = ibinder;
        Log.d(TAG, "service: " + service.toString());
        Log.d(TAG, "binder: " + binder.toString());
        Reconnect();
    }

    public boolean Reconnect() {
        // Idempotent: once registration has completed, repeated calls return true without touching
        // either side again.
        if (connected) return true;
        try {
            Log.i(TAG, String.format("Register Event Service for package %s", packageName));
            int ret = MAGTExtensionAPI.RegisterEventService(packageName, binder);
            Log.i(TAG, String.format("Register %s on Event Service failed for package %s, ret = %d", service.toString(), packageName, ret));
            // On a negative result the receiver drops this connection and connected is returned
            // unchanged; if receiver is already null, registration continues despite the failure.
            if (ret < 0) {
                Log.i(TAG, String.format("Stop Receiver due to MAGT RegisterEventService failed (%d)", ret));
                if (receiver != null) {
                    receiver.Disconnect(this);
                    return connected;
                }
            }

            // This local binder shadows the field, so the later this.binder refers to the game
            // service binder, not MAGT's receiver.
            IBinder binder = MAGTExtensionAPI.GetEventReceiver(packageName);
            if (binder != null) _magtReceiver = IGameStateServiceReceiver.Stub.asInterface(binder);

            service.RegisterReceiver(_gameStateReceiver);
            String version = service.GetApiVersion();
            Log.d(TAG, String.format("Register Receiver on service %s (Version: %s) for package %s", service.toString(), version, packageName));
            // The death recipient only clears service under _stateLock; connected stays true, so a
            // later Reconnect returns immediately without registering again.
            this.binder.linkToDeath(() -> {
                if (receiver != null) {
                    Log.d(TAG, "GameServiceConnection Binder is dead. Stop receiver Service.");
                    synchronized (_stateLock) {
                        service = null;
                    }
                }
            }, 0);
            // Reached only when every step succeeds; any exception leaves connected false, so the
            // next Reconnect repeats the whole registration.
            connected = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    public void Disconnect() {
        try {
            // Holding _stateLock keeps teardown from interleaving with the death recipient or
            // onServiceDisconnected, and does nothing when never connected.
            synchronized (_stateLock) {
                if (connected) {
                    if (service != null) {
                        try {
                            // Pinging first skips the remote unregister on a dead binder; the
                            // finally clears service whether or not the call succeeded.
                            if (service.asBinder().pingBinder()) service.UnRegisterReceiver(_gameStateReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            service = null;
                        }
                    }
                    // An empty package name skips the MAGT unregister, since nothing would have
                    // been registered under it.
                    if (!packageName.isEmpty()) {
                        try {
                            MAGTExtensionAPI.UnRegisterEventService(packageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connected = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "disconnected component: " + name);
        synchronized (_stateLock) {
            try {
                // The owning receiver drops this connection and stops the service start identified
                // by startId; clearing receiver afterwards makes the failure branch in Reconnect
                // and the death recipient skip it.
                receiver.Disconnect(this);
                receiver.stopSelf(startId);
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
