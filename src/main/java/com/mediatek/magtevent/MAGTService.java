/*
 * Keeps one shared, reference-counted connection to the MAGTExtensionAPI service extension.
 * StartService(Service, Intent) records the package and service names and the owning service,
 * bumps the static count, and initializes only when no connection is ready. Initialization tries
 * the system license first and falls back to the app license. As the IConnectionState callback, it
 * reacts to a disconnect by retrying initialization on a timer while the connection should be
 * kept. StopService releases one reference and clears the ready and keep flags once the count
 * reaches zero.
 */
package com.mediatek.magtevent;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.mediatek.magt.IConnectionState;
import com.mediatek.magt.MAGTExtensionAPI;

import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

public class MAGTService implements IConnectionState {
    public static final String TAG = "MAGT-AppConn";

    /**
     * Set by StartService() and by the reconnect timer; while true, later StartService calls reuse
     * the connection instead of initializing again.
     */
    public boolean isMAGTReady = false;
    protected Service attachService = null;

    /**
     * Two opaque license blobs passed to InitServiceExtension; license_sys is always tried first
     * and license_app only after a negative result.
     */
    private static final byte[] license_app =  Base64.getDecoder().decode("QUxAewEAAAAUAQAA8l1PYXpJRFGKQPyLGKNUNAXY//74+RuybUmY8xSHIniwPXL2nugcpeTParacqJO4bstqE6LEqHOK3tfksp6sKFN5fbrdcQflVc91Hsud6tYOKj5+qJmF6Q9JG3YrCo64PLepE0p2sTgTNm0pS3gqVORr2LZRHOLgp3lS5c4NjoigDvahK/TW1RUVdfnzRfq+1PJK8c7IUf2Tn1I4q4h+eE3I3BgPdRGOxHKRodvb+If1cr4afnntrOYpc7beso7hmUsvwte5a+0nJ1YTILG+lYlXaZlcs57kVSfbGsk40Cx2yqtMM2PRL67Pi0OweiQ8jcAlVenLHnfIsUFeab1f3nOXJQcC3tvy/rUcNBAFThXC3dUDr0/SCiCypwOER09aCZNdpR==");
    private static final byte[] license_sys = Base64.getDecoder().decode("QUxAewEAAAAUAQAA8l1PSMzQHLTRJHsMWNYLBQJW//9VtGpyOtTZdhAysJ1A/r+YMEqvcp1TOy8ia2js/5u9h3DQPDV1j/jB8N/XqOV2Zsi82SAx1fGyeaQn1CpEDGQFLznJ/w2/o2ER1P6DpfwD85PJ6fJ1uPoBOoC0Pjttn70ICSRSEkdMPd/XyXXNLfAJrWUeVQIxunCQT2QdPNb7ed8CVejWcqbMj91GYbTaT5BHqaveUewdoaKgsMDaoQVfd2J0Ty6Xdt4juEdqdcD0feijndN4F2qMkA9XBNN7USUsLK+IXITCts7XbWfc/OJRp3o8A6OiQXmvsqa1cz1J99cElh6C7JRAt9+DB/5VSUvi960vy7zTe3pLlYo9Ip6sPa/0GacF2EQsTqI4KvvPnk==");

    /**
     * True only after a successful initialization; it gates the reconnect logic in OnDisconnected
     * and is cleared when the last reference stops.
     */
    private boolean keepConnection = false;
    private static MAGTService _sharedInstance = null;

    /**
     * Lazily creates the shared instance on first call; the public constructor still allows
     * separate instances.
     */
    public static MAGTService GetInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new MAGTService();
        }
        return _sharedInstance;
    }

    /**
     * Static, so every MAGTService instance shares one count, and the reconnect timer checks it to
     * decide whether to keep retrying.
     */
    private static int sharedRefCount = 0;

    public MAGTService() {}

    protected String packageName;
    protected String serviceName;

    public int StartService(Service root, Intent intent) {
        Log.d(TAG, "Start MAGT Extension Service App");
        // Incremented even when initialization fails or a ready connection is reused, so every
        // call must be balanced by one StopService.
        ++sharedRefCount;
        Log.i(TAG, "MAGT Start Service with Intent = " + intent.toString());
        packageName = intent.getStringExtra("packageName");
        serviceName = intent.getStringExtra("serviceName");
        attachService = root;
        // When reusing, the newly stored names do not take effect until the next StartService()
        // call, for example a reconnect.
        if (isMAGTReady) {
            Log.i(TAG, "MAGT Connection is ready, reuse connection");
            return 0;
        } else {
            return StartService();
        }
    }

    protected int StartService() {
        String appType = "platform";
        int ret = MAGTExtensionAPI.InitServiceExtension(packageName, serviceName, license_sys, this, 0);
        // Only a negative result triggers the fallback; a positive nonzero code is kept as is and
        // still counts as failure below.
        if (ret < 0) {
            // fallback to app license.
            appType = "app";
            ret = MAGTExtensionAPI.InitServiceExtension(packageName, serviceName, license_app, this, 0);
        }
        Log.d(TAG, String.format("init Service Extension %s/%s, ret = %d (%s)", packageName, serviceName, ret, appType));
        if (ret == 0) {
            keepConnection = true;
            isMAGTReady = true;
        } else {
            Log.d(TAG, "Error Start MAGT Extension Service App: " + ret);
            keepConnection = false;
            isMAGTReady = false;
        }
        return ret;
    }

    @Override
    public void OnConnected() {
        Log.d(TAG, "MAGTExtension is connected");
    }

    @Override
    public void OnDisconnected() {
        Log.d(TAG, "MAGTExtension is disconnected");
        // Without a prior successful init, or after the last StopService, a disconnect is only
        // logged.
        if (keepConnection) {
            Log.d(TAG, "Try reconnect MAGT to keep connection");
            // A new Timer is created for each disconnect; the one-element array lets the anonymous
            // task keep a mutable attempt counter.
            Timer timer = new Timer();
            int[] count = {0};
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Retrying ends once the last reference has stopped the service.
                    if (sharedRefCount <= 0) {
                        timer.cancel();
                        return;
                    }
                    count[0]++;
                    int ret = StartService();
                    isMAGTReady = ret == 0;
                    if (ret == 0) {
                        timer.cancel();
                    } else if (count[0] > 10) {
                        timer.cancel();
                    }
                }
            }, 3000, 10000);
        }
    }

    protected int StopService() {
        Log.d(TAG, "MAGTExtension is stopping a reference");
        --sharedRefCount;
        // Clamping to zero keeps extra StopService calls from pushing the count negative, which
        // would otherwise need matching extra starts before retries resume.
        if (sharedRefCount <= 0) {
            Log.d(TAG, "MAGTExtension is stopped");
            keepConnection = false;
            sharedRefCount = 0;
            isMAGTReady = false;
        }
        return 0;
    }
}
