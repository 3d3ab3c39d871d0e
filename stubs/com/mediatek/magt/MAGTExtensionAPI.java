/*
 * Stand-in for the MAGT platform's extension API, which only a MAGT device has. It keeps in this
 * process what the app registers and sends, per package, where a run can read it back. It can
 * check no licence, so InitServiceExtension refuses every one.
 */
package com.mediatek.magt;

import android.os.IBinder;

import com.mediatek.magtext.IAppEventCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MAGTExtensionAPI {
    public static final List<IAppEventCallback> appEventCallbacks = new CopyOnWriteArrayList<>();
    public static final Map<String, IBinder> eventServices = new ConcurrentHashMap<>();
    public static final Map<String, IBinder> eventReceivers = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> configData = new ConcurrentHashMap<>();

    public static int InitServiceExtension(String packageName, String serviceName, byte[] license, IConnectionState state, int flags) {
        return -1;
    }

    public static int RegisterAppEventCallback(IAppEventCallback callback) {
        appEventCallbacks.add(callback);
        return 0;
    }

    public static int UnregisterAppEventCallback(IAppEventCallback callback) {
        return appEventCallbacks.remove(callback) ? 0 : -1;
    }

    public static int RegisterEventService(String packageName, IBinder service) {
        if (service == null) return -1;
        eventServices.put(packageName, service);
        return 0;
    }

    public static IBinder GetEventReceiver(String packageName) {
        return eventReceivers.get(packageName);
    }

    public static int UnRegisterEventService(String packageName) {
        return eventServices.remove(packageName) != null ? 0 : -1;
    }

    public static int SendConfigData(String packageName, String data) {
        configData.computeIfAbsent(packageName, k -> new CopyOnWriteArrayList<>()).add(data);
        return 0;
    }
}
