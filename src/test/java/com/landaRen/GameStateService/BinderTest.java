/*
 * Tests the binder stubs for the game state service and its receiver. When given the stub itself,
 * asInterface hands back that same object. When given a binder that only forwards transactions, it
 * builds a proxy, and the calls made through that proxy arrive at the stub in order, with their
 * arguments and return values intact. A stub also refuses a call whose interface token is wrong,
 * or whose data has an extra int after the arguments, and the refusal comes back in the reply as
 * an exception.
 */
package com.landaRen.GameStateService;

import static org.junit.Assert.*;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Parcel and Binder classes, so transact runs in this process with
 * real marshalling.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    /** A binder of another process: it only carries transactions to the stub. */
    private static IBinder remote(Binder stub) {
        // A fresh Binder has no local interface attached, so asInterface cannot find the stub
        // through it and must build a proxy.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The same data and reply parcels are passed on, so the stub reads what the proxy
                // wrote and writes straight into the reply the proxy will read.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsReachTheStubThroughProxies() throws Exception {
        // Records each call in the order it arrives, so the last assertion checks the order as
        // well as the values.
        List<String> calls = new ArrayList<>();
        IGameStateServiceReceiver.Stub receiverStub = new IGameStateServiceReceiver.Stub() {
            public void OnGameReady() {
                calls.add("ready");
            }

            public void OnGameState(String state) {
                calls.add(state);
            }
        };
        IGameStateService.Stub serviceStub = new IGameStateService.Stub() {
            public boolean RegisterReceiver(IGameStateServiceReceiver receiver) {
                // The receiver goes through the service proxy as a binder; the expected "register
                // true" requires the stub to resolve it back to the local receiverStub object.
                calls.add("register " + (receiver == receiverStub));
                return true;
            }

            public void UnRegisterReceiver(IGameStateServiceReceiver receiver) {
                calls.add("unregister " + (receiver == receiverStub));
            }

            public String GetApiVersion() {
                return "2.1";
            }

            public void SendRequestToGame(int type, String params) {
                calls.add(type + " " + params);
            }
        };
        assertNull(IGameStateService.Stub.asInterface(null));
        // Each stub attaches itself under its descriptor, so a local lookup returns the object
        // unchanged instead of a proxy.
        assertSame(serviceStub, IGameStateService.Stub.asInterface(serviceStub));
        assertSame(receiverStub, IGameStateServiceReceiver.Stub.asInterface(receiverStub));
        IGameStateService service = IGameStateService.Stub.asInterface(remote(serviceStub));
        IGameStateServiceReceiver receiver = IGameStateServiceReceiver.Stub.asInterface(remote(receiverStub));
        assertNotSame(serviceStub, service);
        // The boolean result of RegisterReceiver must come back through the reply parcel.
        assertTrue(service.RegisterReceiver(receiverStub));
        service.UnRegisterReceiver(receiverStub);
        assertEquals("2.1", service.GetApiVersion());
        service.SendRequestToGame(7, "fps");
        receiver.OnGameReady();
        receiver.OnGameState("{\"scene\":1}");
        assertEquals(List.of("register true", "unregister true", "7 fps", "ready", "{\"scene\":1}"), calls);
    }

    /** Sends a call with a wrong token, then with trailing data; each comes back as the exception. */
    private static void assertRefused(Binder stub, int code, String descriptor, Consumer<Parcel> arguments) throws Exception {
        // Both cases call readException on the reply, so the stub must write the failure into the
        // reply rather than throw out of transact.
        Parcel wrongToken = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        wrongToken.writeInterfaceToken("wrong.Descriptor");
        stub.transact(code, wrongToken, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        Parcel trailing = Parcel.obtain();
        Parcel trailingReply = Parcel.obtain();
        trailing.writeInterfaceToken(descriptor);
        arguments.accept(trailing);
        // One int after the real arguments is enough for the call to be refused.
        trailing.writeInt(1);
        stub.transact(code, trailing, trailingReply, 0);
        assertThrows(BadParcelableException.class, trailingReply::readException);
    }

    @Test
    public void wrongTokenAndTrailingDataAreRefused() throws Exception {
        // Transaction code 1 on the service takes one binder argument, here null; on the receiver,
        // code 2 takes one string.
        assertRefused(new GameStateService("2.1"), 1, IGameStateService.DESCRIPTOR, data -> data.writeStrongBinder(null));
        assertRefused(new IGameStateServiceReceiver.Stub() {
            public void OnGameReady() {
            }

            public void OnGameState(String state) {
            }
        }, 2, IGameStateServiceReceiver.DESCRIPTOR, data -> data.writeString("{}"));
    }
}
