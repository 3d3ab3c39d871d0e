/*
 * Tracks the lifecycle events of one activity for one process. Counts are kept in acts, indexed by
 * status value, and the alive, paused and dead checks are derived from those counts. A change of
 * pid clears the counts. Slot 2 is only ever cleared, and any status other than 0, 1 or 3 updates
 * lastStatus but adds to no count.
 */
package com.mediatek.magtevent.data;

public class ActivityRecord {
    public static final int STATUS_PAUSED = 0;
    public static final int STATUS_RESUME = 1;
    public static final int STATUS_DEAD = 3;
    public int lastStatus = STATUS_PAUSED;
    public String packageName;
    public String actionName;
    // per-status event counters, indexed by status value
    public int[] acts = new int[4];
    public int pid = 0;
    public int uid = 0;
    /**
     * pid is set before UpdateRecord runs, so the first event is counted without a reset.
     */
    public ActivityRecord(String pkg, String act, int pid, int st, int uid) {
        this.packageName = pkg;
        this.actionName = act;
        this.pid = pid;
        this.uid = uid;
        UpdateRecord(pid, st, uid);
    }
    public void UpdateRecord(int pid, int st, int uid) {
        // a new pid means a new process: start counting again
        if (pid != this.pid) {
            // Reset zeroes pid and uid, which is why both are set again just after it.
            Reset();
            this.uid = uid;
            this.pid = pid;
        }
        lastStatus = st;
        switch (st) {
            case STATUS_PAUSED:
                acts[STATUS_PAUSED]++;
                break;
            case STATUS_RESUME:
                acts[STATUS_RESUME]++;
                break;
            case STATUS_DEAD:
                acts[STATUS_DEAD]++;
                break;
        }
    }

    public void Reset() {
        acts[STATUS_PAUSED] = acts[STATUS_RESUME] = acts[2] = acts[STATUS_DEAD] = 0;
        this.uid = this.pid = 0;
    }

    /**
     * Example: with 2 resumes, 1 pause and a last status of paused, 2 > 1 gives alive.
     */
    public boolean IsAlive() {
        return lastStatus == STATUS_RESUME ?
                true : acts[STATUS_RESUME] > acts[STATUS_PAUSED];
    }

    /**
     * Uses counts only and ignores lastStatus, so a record can report both alive and paused.
     */
    public boolean IsPaused() {
        return acts[STATUS_RESUME] <= acts[STATUS_PAUSED];
    }

    public boolean IsDead() {
        return acts[STATUS_DEAD] > 0;
    }
}
