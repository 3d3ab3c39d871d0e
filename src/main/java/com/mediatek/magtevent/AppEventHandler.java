/*
 * Tracks activity events of a fixed set of packages, per process, and decides about one second
 * after a package's latest event whether to start or stop a game state receiver for it. Each
 * tracked event writes into packageMap, moves checkTime ahead and sets checkPackage. A one-shot
 * Timer then calls CheckPackageActive. That method summarizes the processes via
 * GetPackageStatusSummary and broadcasts to MAGTEventAppReceiver with a true or false service
 * flag.
 */
package com.mediatek.magtevent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mediatek.magtevent.data.ActivityRecord;
import com.mediatek.magtevent.data.PackageRecord;
import com.mediatek.magtext.IAppEventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class AppEventHandler extends IAppEventCallback.Stub {
    public static final String TAG = "MAGT-AppEventHandler";
    public Context mContext;
    private final Service service;
    public HashSet<String> trackingPackages = new HashSet<>();
    /**
     * Maps package name to pid to process record. A package key stays after all its pids are
     * removed, until a stop broadcast removes it.
     */
    public HashMap<String, HashMap<Integer, PackageRecord>> packageMap = new HashMap<>();
    public long checkTime = 0;
    public String checkPackage = null;

    AppEventHandler(Service service, Context context) {
        this.service = service;
        this.mContext = context;
        this.trackingPackages.addAll(Arrays.asList("com.landaRen.Yuanshen", "com.landaRen.yuanshencb", "com.landaRen.GenshinImpact"));
    }

    /**
     * Debounces bursts of events. With events at t=0 and t=400 ms, checkTime ends at 1400, so the
     * first timer fires near 1000 and returns -1, and only the second timer runs the check. Each
     * Timer cancels itself after its single run so its thread ends.
     */
    @Override
    public synchronized void OnAppStateChanged(String acttype, String actname, int pid, int state, int uid) {
        Log.d(TAG, String.format("Test OnAppStateChanged: %s\t, %s\t, state: %d, pid: %d, uid: %d", acttype, actname, state, pid, uid));
        if (this.trackingPackages.contains(acttype)) {
            AddActivityRecord(acttype, actname, pid, state, uid);
            long waitTime = 1000;
            this.checkTime = System.currentTimeMillis() + waitTime;
            this.checkPackage = acttype;
            Log.d(TAG, "Check Package Status @" + this.checkTime);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AppEventHandler.this.CheckPackageActive();
                    timer.cancel();
                }
            }, waitTime);
        }
    }

    /**
     * Finds or creates the record for the package and pid, then adds the event to it. A repeated
     * pid reuses its record, so there is one PackageRecord per process id.
     */
    public void AddActivityRecord(String packageName, String actName, int pid, int state, int uid) {
        if (!this.packageMap.containsKey(packageName)) {
            HashMap<Integer, PackageRecord> sub = new HashMap<>();
            PackageRecord pkg = new PackageRecord(pid, packageName);
            sub.put(pid, pkg);
            this.packageMap.put(packageName, sub);
            pkg.AddActivityRecord(packageName, actName, pid, state, uid);
            return;
        }
        HashMap<Integer, PackageRecord> sub = this.packageMap.get(packageName);
        if (sub != null) {
            if (!sub.containsKey(pid)) {
                PackageRecord pkg = new PackageRecord(pid, packageName);
                sub.put(pid, pkg);
                pkg.AddActivityRecord(packageName, actName, pid, state, uid);
                return;
            }
            PackageRecord pkg = sub.get(pid);
            if (pkg != null) {
                pkg.AddActivityRecord(packageName, actName, pid, state, uid);
            }
        }
    }

    /**
     * Returns -1 when the package has no record. Otherwise it returns STATUS_RESUME if any process
     * reports a resumed activity, STATUS_DEAD once every process is dead, and 0 otherwise. Dead
     * processes are dropped from the map as a side effect.
     */
    public int GetPackageStatusSummary(String packageName) {
        if (!this.packageMap.containsKey(packageName)) {
            return -1;
        }
        HashMap<Integer, PackageRecord> sub = this.packageMap.get(packageName);
        if (sub == null) {
            return -1;
        }
        int ret = 0;
        ArrayList<Integer> kill_list = new ArrayList<>();
        for (PackageRecord pkg : sub.values()) {
            switch (pkg.CheckActivity(packageName)) {
                case ActivityRecord.STATUS_RESUME:
                    ret = ActivityRecord.STATUS_RESUME;
                    break;
                case ActivityRecord.STATUS_DEAD:
                    kill_list.add(pkg.pid);
                    break;
            }
        }
        // Dead pids are removed after the loop, because removing from sub while iterating its
        // values would throw ConcurrentModificationException.
        if (!kill_list.isEmpty()) {
            for (Integer dead : kill_list) {
                Log.d(TAG, String.format("Remove (dead) package %s pid %d", packageName, dead));
                sub.remove(dead);
            }
        }
        if (sub.isEmpty()) {
            Log.d(TAG, String.format("All process of package %s is dead", packageName));
            return ActivityRecord.STATUS_DEAD;
        }
        return ret;
    }

    /**
     * Returns -1 without acting when a newer event moved checkTime ahead, or when checkPackage has
     * no record, including while it is still null.
     */
    public synchronized int CheckPackageActive() {
        long now = System.currentTimeMillis();
        if (now < this.checkTime) {
            return -1;
        }
        if (!this.packageMap.containsKey(this.checkPackage)) {
            Log.d(TAG, "Checking package has no record");
            return -1;
        }
        int status = GetPackageStatusSummary(this.checkPackage);
        Log.d(TAG, String.format("Check package: %s, overall status = %d", this.checkPackage, status));
        try {
            final Intent intent = new Intent(this.mContext, MAGTEventAppReceiver.class);
            intent.setAction(MAGTEventAppReceiver.ACTION_START_STATE_RECEIVER);
            intent.putExtra("duration", 100000);
            intent.putExtra("packageName", this.checkPackage);
            String serviceName = GameStateReceiver.QueryTargetServiceName(this.checkPackage);
            if (serviceName != null) {
                intent.putExtra("serviceName", serviceName);
            }
            GameStateReceiver.GameServiceConnection conn = GameStateReceiver.GetAppReceiver(this.checkPackage);
            // Start is requested only when the package is resumed and no connected receiver
            // exists. The broadcast is delayed one second on another timer, which captures the
            // final intent.
            if (status == ActivityRecord.STATUS_RESUME) {
                if (conn == null || !conn.connected) {
                    Log.d(TAG, "Start Game State Receiver");
                    intent.putExtra("service", true);
                    final int waitTime = 1000;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            AppEventHandler.this.service.sendBroadcast(intent);
                            timer.cancel();
                        }
                    }, waitTime);
                } else {
                    Log.d(TAG, "Keep Game State Receiver (Active)");
                }
            } else if (status == ActivityRecord.STATUS_DEAD) {
                if (conn != null && conn.connected) {
                    Log.d(TAG, "Stop Game State Receiver");
                    intent.putExtra("service", false);
                    this.service.sendBroadcast(intent);
                    this.packageMap.remove(this.checkPackage);
                } else {
                    Log.d(TAG, "Skip Game State Receiver (Inactive)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
}
