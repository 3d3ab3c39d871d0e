/*
 * Collects activity records in two levels of maps, keyed first by package name and then by action
 * name, always locked on activityMap. AddActivityRecord creates a record for each new pair and
 * passes later events to that record's UpdateRecord. CheckActivity reduces one package's records
 * to a single status. The pid field is only used in log lines.
 */
package com.mediatek.magtevent.data;

import android.util.Log;

import java.util.HashMap;

public class PackageRecord {
    public int pid;
    public String packageName;
    public HashMap<String, HashMap<String, ActivityRecord>> activityMap =
            new HashMap<String, HashMap<String, ActivityRecord>>();
    public PackageRecord(int pid, String pkgName) {
        this.pid = pid;
        this.packageName = pkgName;
    }

    /**
     * Creates the inner map and the record for a first sighting. A known pair is updated in place,
     * so a different pid resets its counts.
     */
    public void AddActivityRecord(String packageName, String actionName, int pid, int st, int uid) {
        synchronized (activityMap) {
            if (!activityMap.containsKey(packageName)) {
                HashMap<String, ActivityRecord> activities = new HashMap<String, ActivityRecord>();
                activities.put(actionName, new ActivityRecord(packageName, actionName, pid, st, uid));
                activityMap.put(packageName, activities);
            } else {
                HashMap<String, ActivityRecord> activities = activityMap.get(packageName);
                if (activities != null) {
                    if (!activities.containsKey(actionName)) {
                        activities.put(actionName, new ActivityRecord(packageName, actionName, pid, st, uid));
                    } else {
                        ActivityRecord act = activities.get(actionName);
                        if (act != null) {
                            act.UpdateRecord(pid, st, uid);
                        }
                    }
                }
            }
        }
    }

    /**
     * A package with no map counts as dead. Otherwise, any dead activity makes the package dead;
     * if none is dead, any alive activity makes it resumed; else it is paused. Example: one alive
     * and one dead activity give dead. An empty inner map gives paused.
     */
    public int CheckActivity(String packageName) {
        synchronized (activityMap) {
            HashMap<String, ActivityRecord> activities = activityMap.get(packageName);
            if (activities == null) {
                return ActivityRecord.STATUS_DEAD;
            }
            int acts = 0, alives = 0, deads = 0, pauses = 0;
            acts = activities.size();
            for (ActivityRecord act : activities.values()) {
                // Alive is tested before dead, so an activity with a death event but more resumes
                // than pauses counts as alive. An activity that is neither alive nor dead stays at
                // 0, which is paused.
                int state = 0;
                if (act.IsAlive()) {
                    state = ActivityRecord.STATUS_RESUME;
                } else if (act.IsDead()) {
                    state = ActivityRecord.STATUS_DEAD;
                }
                Log.d(TAG, String.format("Action %s (pid %d) : [%d] state =>  p:%d / r:%d / d:%d",
                        act.actionName, pid, state, act.acts[ActivityRecord.STATUS_PAUSED],
                        act.acts[ActivityRecord.STATUS_RESUME], act.acts[ActivityRecord.STATUS_DEAD]));
                switch (state) {
                    case ActivityRecord.STATUS_PAUSED:
                        pauses++;
                        break;
                    case ActivityRecord.STATUS_RESUME:
                        alives++;
                        break;
                    case ActivityRecord.STATUS_DEAD:
                        deads++;
                        break;
                }
            }
            Log.d(TAG, String.format("Package %s (pid %d) Total acts=%d, alive: %d, paused: %d, dead: %d",
                    packageName, pid, acts, alives, pauses, deads));
            return (deads > 0) ? ActivityRecord.STATUS_DEAD :
                    (alives > 0) ? ActivityRecord.STATUS_RESUME :
                            ActivityRecord.STATUS_PAUSED;
        }
    }

    private static final String TAG = "MAGT-AppEventHandler";

}
