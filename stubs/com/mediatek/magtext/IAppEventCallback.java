/*
 * Stand-in for the MAGT platform's app event callback, which only a MAGT device has.
 */
package com.mediatek.magtext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppEventCallback extends IInterface {
    String DESCRIPTOR = "com.mediatek.magtext.IAppEventCallback";

    void OnAppStateChanged(String packageName, String activityName, int pid, int state, int uid) throws RemoteException;

    abstract class Stub extends Binder implements IAppEventCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
