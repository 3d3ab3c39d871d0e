/*
 * Runs as a foreground service that registers an AppEventHandler for app state callbacks once the
 * platform is confirmed to support the feature. onCreate first checks a system property and exits
 * the process when unsupported. It then creates the notification channel, enters the foreground,
 * starts the shared MAGTService with this package and class name, and registers the handler
 * through MAGTExtensionAPI. onDestroy unregisters only when MAGT is ready, then stops MAGTService.
 * GameStateReceiver also uses the static support check and notification helpers.
 */
package com.mediatek.magtevent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mediatek.magt.MAGTExtensionAPI;
import com.mediatek.magtapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameEventService extends Service {
    public static final String TAG = "MAGT-GameEventService";
    public AppEventHandler appEventHandler;
    private boolean isReceiverReady;
    /**
     * The channel id is this class's fully qualified name, shared by both services' notifications.
     */
    public static final String NOTIFICATION_CHANNEL = GameEventService.class.getName();
    public static final String APP_SUPPORT = "ro.vendor.magt.mtk_magt_app_support";
    /**
     * Cached support value for the whole process: -1 means the property has not been read yet, and
     * below 1 means unsupported.
     */
    private static int isAppSupport = -1;

    public GameEventService() {
        this.appEventHandler = null;
        this.isReceiverReady = false;
        Log.i(TAG, "Start Service");
    }

    public static Notification BuildEventNotification(Context context, String message) {
        // The builder starts on the default channel id and setChannelId replaces it, so
        // InitNotificationChannel must have created NOTIFICATION_CHANNEL first.
        Notification.Builder builder = new Notification.Builder(context, NotificationChannel.DEFAULT_CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).setCategory(Notification.CATEGORY_SERVICE).setContentTitle("MAGT Game Event Service").setChannelId(NOTIFICATION_CHANNEL);
        return builder.setContentText(message).build();
    }

    public static void InitNotificationChannel(Service service) {
        if (service == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            // The channel is created only when missing.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "MAGT Game Event Service", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Reads the platform support property once and exits the process if the feature is unsupported.
    public static int CheckAppServiceSupportOrExit() {
        InputStreamReader reader = null;
        BufferedReader input = null;
        try {
            // The property is read by running getprop only on the first call. A line of 1 yields 1
            // and no output yields 0. A non-numeric line makes parseInt throw, which the catch
            // turns into 0.
            if (isAppSupport == -1) {
                Process process = Runtime.getRuntime().exec("getprop " + APP_SUPPORT);
                reader = new InputStreamReader(process.getInputStream());
                input = new BufferedReader(reader);
                String prop = input.readLine();
                int support;
                if (prop != null) {
                    support = Integer.parseInt(prop);
                } else {
                    support = 0;
                }
                isAppSupport = support;
            }
        } catch (Exception e) {
            isAppSupport = 0;
            e.printStackTrace();
        } finally {
            // Each reader is closed in its own try, so a failure closing one does not skip the
            // other.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Any value below 1, including a parse failure, ends the process here.
        if (isAppSupport < 1) {
            Log.i(TAG, String.format("MAGT App Event Service does not support this platform! (%s)", APP_SUPPORT));
            System.exit(-1);
            return -1;
        }
        return isAppSupport;
    }

    /**
     * Only logs the intent and the MD5 of this app's package name as 32 lowercase hex characters,
     * two per digest byte. The start mode comes unchanged from the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int code = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Log.i(TAG, "onStartCommand Intent = " + intent);
            String md5str = "";
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digest = md5.digest(getApplicationInfo().packageName.getBytes(StandardCharsets.UTF_8));
                for (byte b : digest) {
                    md5str = md5str + String.format("%02x", b);
                }
                Log.i(TAG, String.format("MD5 of package %s = %s", getApplicationInfo().packageName, md5str));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (CheckAppServiceSupportOrExit() < 1) {
            return;
        }
        // The channel is created before startForeground posts a notification on it.
        InitNotificationChannel(this);
        Notification notification = BuildEventNotification(getApplicationContext(), "Start Foreground Service");
        startForeground(1, notification);
        MAGTService mgr = MAGTService.GetInstance();
        Intent intent = new Intent();
        intent.putExtra("packageName", getPackageName());
        intent.putExtra("serviceName", GameEventService.class.getName());
        mgr.StartService(this, intent);
        // The handler receives this service both as a Service, for sending broadcasts, and as a
        // Context, for building intents.
        if (this.appEventHandler == null) {
            this.appEventHandler = new AppEventHandler(this, this);
        }
        // A negative return is only logged, and the service keeps running without callbacks.
        int ret = MAGTExtensionAPI.RegisterAppEventCallback(this.appEventHandler);
        if (ret < 0) {
            Log.e(TAG, String.format("init Service Extension RegisterAppEventCallback failed, ret = %d", ret));
        }
    }

    @Override
    public void onDestroy() {
        MAGTService mgr = MAGTService.GetInstance();
        if (mgr != null) {
            // Unregistering happens only while MAGT reports ready, but MAGTService is stopped
            // either way.
            if (mgr.isMAGTReady) {
                MAGTExtensionAPI.UnregisterAppEventCallback(this.appEventHandler);
                this.isReceiverReady = false;
            }
            mgr.StopService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
