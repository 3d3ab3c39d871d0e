/*
 * Runs as a foreground service that binds to a game's own service and forwards its readiness and
 * state reports to MAGTExtensionAPI.SendConfigData. A static map holds at most one
 * GameServiceConnection per package, built by a factory looked up by package name, which also
 * supplies the target service name. Each start request picks or allocates the package's connection
 * under a lock. DoConnect then binds on a background thread, waiting for MAGTService readiness and
 * retrying until a timeout. After the timeout, an unconnected connection is dropped and its start
 * id stopped.
 */
package com.mediatek.magtevent;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtevent.connection.YuanshenConnection;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class GameStateReceiver extends Service {
    public static final String TAG = "MAGT-GameStateReceiver";
    /**
     * This map is static so AppEventHandler can look up a package's connection. The bind thread
     * removes entries while other threads read them, which ConcurrentHashMap tolerates.
     */
    private static final ConcurrentHashMap<String, GameServiceConnection> appReceiverMap;
    /**
     * Serializes the check-and-allocate step in onStartCommand across start requests.
     */
    private final Object _stateLock = new Object();

    /**
     * Per-package plug-in that builds the connection and names the action used to bind to the
     * game's service.
     */
    public interface IGameConnectionFactory {
        GameServiceConnection CreateInstance(GameStateReceiver gameStateReceiver);

        String GetConnectServiceName();
    }

    public static GameServiceConnection GetAppReceiver(String packageName) {
        return appReceiverMap.getOrDefault(packageName, null);
    }

    public static GameServiceConnection RemoveAppReceiver(String packageName) {
        return appReceiverMap.remove(packageName);
    }

    /**
     * Returns null when no factory is registered, so callers leave the service name out.
     */
    public static String QueryTargetServiceName(String packageName) {
        IGameConnectionFactory connFactory = GameServiceConnection.connectionFactoryHashMap.getOrDefault(packageName, null);
        if (connFactory == null) {
            return null;
        }
        return connFactory.GetConnectServiceName();
    }

    /**
     * Returns the existing connection if there is one. Otherwise it builds one from the package's
     * factory, fills in packageName and receiver, and stores it, or returns null with nothing
     * stored when no factory exists. Callers hold _stateLock, since the lookup and the put are
     * separate steps.
     */
    public static GameServiceConnection AllocateAppReceiver(GameStateReceiver service, String packageName) {
        GameServiceConnection appReceiver;
        if (appReceiverMap.containsKey(packageName)) {
            return appReceiverMap.get(packageName);
        }
        IGameConnectionFactory connFactory = GameServiceConnection.connectionFactoryHashMap.getOrDefault(packageName, null);
        if (connFactory == null) {
            appReceiver = null;
        } else {
            appReceiver = connFactory.CreateInstance(service);
            appReceiver.packageName = packageName;
            appReceiver.receiver = service;
            appReceiverMap.put(packageName, appReceiver);
        }
        return appReceiver;
    }

    /**
     * Base class for package-specific connections. Subclasses supply the ServiceConnection
     * callbacks, Disconnect and Reconnect, while the receiver reads connected and sets serviceName
     * and startId.
     */
    public static abstract class GameServiceConnection implements ServiceConnection, IGameStateReport {
        public static HashMap<String, IGameConnectionFactory> connectionFactoryHashMap = new HashMap<>();
        public boolean connected;
        public String packageName;
        public GameStateReceiver receiver;
        public String serviceName;
        /**
         * Stays -1 until onStartCommand assigns the owning start id. That id is later passed to
         * stopSelf when binding fails.
         */
        public int startId;
        protected Object _stateLock = new Object();
        public final IGameStateReport[] reporter = {null};

        public abstract void Disconnect();

        public abstract boolean Reconnect();

        public GameServiceConnection(GameStateReceiver receiver) {
            this.connected = false;
            this.startId = -1;
            this.receiver = receiver;
        }

        @Override
        public void OnInitPackage(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Both report methods forward to SendConfigData under packageName. Readiness is sent as
         * the fixed string OnGameReady, and state strings are sent unchanged.
         */
        @Override
        public void OnGameReady() {
            Log.d(GameEventService.TAG, "OnGameReady()");
            MAGTExtensionAPI.SendConfigData(this.packageName, "OnGameReady");
        }

        @Override
        public void OnGameState(String state) {
            Log.d(GameEventService.TAG, "Receive Data: " + state);
            MAGTExtensionAPI.SendConfigData(this.packageName, state);
        }
    }

    static {
        // Runs once when the class loads, so the factory registration call happens before any
        // static method here reads connectionFactoryHashMap.
        appReceiverMap = new ConcurrentHashMap<>();
        YuanshenConnection.RegisterFactory();
    }

    /**
     * Example: start id 1 allocates the package's connection and gets startId 1. A later start id
     * 2 for the same package finds startId 1 and returns without binding or stopping. A null
     * intent, a missing or empty package name, or a package with no factory reaches
     * stopSelf(startId).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        String packageName = "(null)";
        if (intent != null) {
            packageName = intent.getStringExtra("packageName");
            String serviceName = intent.getStringExtra("serviceName");
            Log.d(TAG, String.format("OnStartCommand: %s / %s", packageName, serviceName));
            if (packageName != null && !packageName.isEmpty()) {
                GameServiceConnection conn;
                synchronized (this._stateLock) {
                    conn = GetAppReceiver(packageName);
                    // Only the start request that owns the existing connection may reuse it
                    if (conn != null && conn.startId != startId) {
                        Log.d(TAG, String.format("An instance for package %s is running (id %d and %d), stop requesting", packageName, conn.startId, startId));
                        return ret;
                    }
                    // Reached with no connection, or with one owned by this start id, which
                    // AllocateAppReceiver returns as is. In both cases serviceName and startId are
                    // overwritten.
                    conn = AllocateAppReceiver(this, packageName);
                    if (conn != null) {
                        conn.serviceName = serviceName;
                        conn.startId = startId;
                    }
                }
                if (conn != null) {
                    DoConnect(intent, conn, 10000L);
                    return ret;
                }
            }
        }
        Log.d(TAG, String.format("No valid receiver for package %s (id %d), stop requesting", packageName, startId));
        stopSelf(startId);
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (GameEventService.CheckAppServiceSupportOrExit() < 1) {
            return;
        }
        GameEventService.InitNotificationChannel(this);
        Notification notification = GameEventService.BuildEventNotification(getApplicationContext(), "Start Foreground Service");
        startForeground(1, notification);
        MAGTService mgr = MAGTService.GetInstance();
        Intent intent = new Intent(this, GameStateReceiver.class);
        intent.putExtra("packageName", getPackageName());
        intent.putExtra("serviceName", GameStateReceiver.class.getName());
        mgr.StartService(this, intent);
    }

    /**
     * Each connected entry is disconnected under its own lock. Disconnect takes that lock again,
     * which Java monitors allow on the same thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appReceiverMap.values().forEach(new Consumer<GameServiceConnection>() {
            @Override
            public void accept(GameServiceConnection x) {
                if (x == null) {
                    return;
                }
                synchronized (x._stateLock) {
                    try {
                        if (x.connected) {
                            Log.i(GameStateReceiver.TAG, String.format("[%d] destroy and unbind service @ %s/%s", x.startId, x.packageName, x.serviceName));
                            GameStateReceiver.this.Disconnect(x);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        appReceiverMap.clear();
        MAGTService mgr = MAGTService.GetInstance();
        mgr.StopService();
        Log.i(TAG, String.format("Service:OnDestroy: %s", getClass().getName()));
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Acts only on a connected connection: the subclass's Disconnect runs before unbindService.
     * Any exception, such as unbinding a connection that is not bound, is printed and ignored.
     */
    public void Disconnect(GameServiceConnection conn) {
        if (conn == null) {
            return;
        }
        synchronized (conn._stateLock) {
            try {
                if (conn.connected) {
                    Log.i(TAG, String.format("[%d] Disconnect connection and unbind service @ %s/%s", conn.startId, conn.packageName, conn.serviceName));
                    conn.Disconnect();
                    unbindService(conn);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding runs on a new thread so onStartCommand returns at once. If the thread cannot be
     * created or started, the connection is dropped and its start id stopped immediately.
     */
    public void DoConnect(final Intent intent, final GameServiceConnection conn, final long timeout) {
        try {
            Thread receiverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent target = new Intent();
                    target.setPackage(conn.packageName);
                    target.setAction(conn.serviceName);
                    int tryCount = 1;
                    long begin = System.currentTimeMillis();
                    long end = begin + timeout;
                    long now = begin;
                    boolean bindNotTimeout = false;
                    while (true) {
                        MAGTService mgr = MAGTService.GetInstance();
                        // Wait for the MAGT service to become ready, until the timeout passes
                        while (mgr == null || !mgr.isMAGTReady) {
                            long waitTime = 1000;
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            now = System.currentTimeMillis();
                            tryCount++;
                            Log.i(GameStateReceiver.TAG, String.format("[%d] GameReceiver setup @ %d ms", tryCount, now - begin));
                            if (now >= end) {
                                break;
                            }
                        }
                        // Binding is attempted even when the readiness wait ended by timeout or
                        // interrupt.
                        if (!conn.connected) {
                            // A true result only means the bind request was accepted.
                            bindNotTimeout = GameStateReceiver.this.bindService(target, conn, Context.BIND_AUTO_CREATE);
                        }
                        Log.i(GameStateReceiver.TAG, String.format("[%d]GameStateService connection: %s @ %d ms", tryCount, conn.connected, now - begin));
                        // Retry binding from the start while not connected and not timed out
                        check:
                        if (!conn.connected) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break check;
                            }
                            now = System.currentTimeMillis();
                            tryCount++;
                            // When the bind was accepted but no connection arrived, Reconnect gets
                            // a chance. If it returns false, the binding is released and the next
                            // round binds again after another second. A rejected bind skips both
                            // steps and is retried after the single one-second wait.
                            if (bindNotTimeout) {
                                if (conn.Reconnect()) {
                                    break check;
                                }
                                GameStateReceiver.this.unbindService(conn);
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break check;
                                }
                            }
                            // Example with MAGT ready and a bind that is accepted but never
                            // connects: checks fall roughly at 1, 3, 5, 7, 9 and 11 s. The sixth
                            // check passes the 10 s end, so the loop gives up.
                            if (now < end) {
                                continue;
                            }
                        }
                        // Whatever ended the rounds, including an interrupt or a true Reconnect,
                        // only connected decides whether the connection is kept, or dropped with
                        // its start id stopped.
                        if (!conn.connected) {
                            GameStateReceiver.RemoveAppReceiver(conn.packageName);
                            GameStateReceiver.this.stopSelf(conn.startId);
                        }
                        return;
                    }
                }
            });
            receiverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            RemoveAppReceiver(conn.packageName);
            stopSelf(conn.startId);
        }
    }
}
