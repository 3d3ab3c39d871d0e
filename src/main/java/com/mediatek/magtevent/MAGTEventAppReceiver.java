/*
 * Starts or stops the game event services in response to broadcasts, and does nothing at all
 * unless GameEventService.CheckAppServiceSupportOrExit returns at least 1. A boot-completed
 * broadcast starts GameEventService in the foreground. For other actions, the intent must carry a
 * "service" boolean. The action picks GameEventService or GameStateReceiver as the target, and the
 * boolean chooses between starting it in the foreground and stopping it.
 */
package com.mediatek.magtevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MAGTEventAppReceiver extends BroadcastReceiver {
    public static final String TAG = "MAGT-AppReceiver";
    public static final String ACTION_START_SERVICE = "mediatek.intent.action.ACTION_START_MAGTEVENT_SERVICE";
    public static final String ACTION_START_STATE_RECEIVER = "mediatek.intent.action.ACTION_START_GAME_STATE_RECEIVER";
    public static GameStateReceiver receiver = null;

    public MAGTEventAppReceiver() {}

    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "OnReceive: " + intent.toString());
        // Any result below 1, zero included, drops the broadcast before any service is touched.
        int ret = GameEventService.CheckAppServiceSupportOrExit();
        if (ret < 1) return;
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent serviceIntent = new Intent(context, GameEventService.class);
                context.startForegroundService(serviceIntent);
                Log.i(TAG, "start game event service");
            } else {
                // Without the "service" extra, even a known action is ignored; when present but
                // not a boolean, getBooleanExtra yields false, so the request becomes a stop.
                boolean hasExtra = intent.hasExtra("service");
                boolean isStart = intent.getBooleanExtra("service", false);
                if (hasExtra) {
                    Intent serviceIntent = null;
                    if (ACTION_START_SERVICE.equals(intent.getAction())) {
                        serviceIntent = new Intent(context, GameEventService.class);
                    } else if (ACTION_START_STATE_RECEIVER.equals(intent.getAction())) {
                        serviceIntent = new Intent(context, GameStateReceiver.class);
                        // The sender's "duration" is forwarded under the key "timeout", and is 0
                        // when the sender left it out.
                        serviceIntent.putExtra("timeout", intent.getIntExtra("duration", 0));
                        if (intent.hasExtra("packageName"))
                            serviceIntent.putExtra("packageName", intent.getStringExtra("packageName"));
                        if (intent.hasExtra("serviceName"))
                            serviceIntent.putExtra("serviceName", intent.getStringExtra("serviceName"));
                    }
                    // Stays null for any other action, so unknown actions carrying the extra are
                    // silently ignored.
                    if (serviceIntent != null) {
                        if (isStart) {
                            context.startForegroundService(serviceIntent);
                            Log.i(TAG, "start " + serviceIntent);
                        } else {
                            context.stopService(serviceIntent);
                            Log.i(TAG, "stop " + serviceIntent);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures from starting or stopping a service are printed here instead of
            // escaping onReceive.
            e.printStackTrace();
        }
    }
}
