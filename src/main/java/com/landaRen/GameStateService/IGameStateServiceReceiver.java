/*
 * Defines the callback interface through which a game state service reaches a registered client.
 * It tells the client the game is ready and delivers state as a string. As in the service
 * interface, Stub dispatches incoming codes 1 and 2 to the local methods, and Proxy writes
 * matching parcels. Both calls are sent one-way, so the sender never waits for the client or sees
 * its exceptions.
 */
package com.landaRen.GameStateService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface  IGameStateServiceReceiver extends IInterface
{
  public static final String DESCRIPTOR = "com.landaRen.GameStateService.IGameStateServiceReceiver";

  public void OnGameReady() throws RemoteException;

  public void OnGameState(String state_data) throws RemoteException;

  public static abstract class  Stub extends Binder implements IGameStateServiceReceiver
  {
    static final int TRANSACTION_OnGameReady = 1;

    static final int TRANSACTION_OnGameState = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Uses the local receiver object in the same process and wraps a remote binder in a Proxy. A
     * null binder gives null.
     */
    public static IGameStateServiceReceiver asInterface(IBinder obj)
    {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IGameStateServiceReceiver))) {
        return ((IGameStateServiceReceiver)iin);
      }
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public static String getDefaultTransactionName(int transactionCode)
    {
      switch (transactionCode)
      {
      case TRANSACTION_OnGameReady:
        return "OnGameReady";
      case TRANSACTION_OnGameState:
        return "OnGameState";
      }
      return null;
    }

    public String getTransactionName(int transactionCode) {
        return getDefaultTransactionName(transactionCode);
    }

    public int getMaxTransactionId() {
      return 1;
    }

    /**
     * Neither case writes to the reply, since both Proxy calls pass no reply parcel.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      String descriptor = DESCRIPTOR;
      if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(descriptor);
        return true;
      }
      switch (code)
      {
      case TRANSACTION_OnGameReady:
        OnGameReady();
        break;
      case TRANSACTION_OnGameState:
        // The state string is the only argument, so any extra bytes left after it are rejected.
        String _arg0 = data.readString();
        data.enforceNoDataAvail();
        OnGameState(_arg0);
        break;
      default:
        return super.onTransact(code, data, reply, flags);
      }

      return true;
    }

    private static class  Proxy implements IGameStateServiceReceiver
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void OnGameReady() throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No arguments follow the token, and FLAG_ONEWAY returns at once without a reply.
          this.mRemote.transact(TRANSACTION_OnGameReady, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }

      public void OnGameState(String state_data) throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(state_data);
          this.mRemote.transact(TRANSACTION_OnGameState, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
    }
  }

  /**
   * No-op receiver with no binder.
   */
  public static class  Default implements IGameStateServiceReceiver
  {
    public void OnGameReady() throws RemoteException
    {
    }

    public void OnGameState(String state_data) throws RemoteException
    {
    }

    public IBinder asBinder()
    {
      return null;
    }
  }
}
