/*
 * Defines the Binder IPC contract for a game state service. Clients register or unregister a
 * receiver callback, read an API version string, and send requests made of an int type and a
 * string of params. Stub unpacks incoming transactions and calls the local implementation. Proxy
 * packs the same calls into parcels on the client side, and asInterface picks which of the two a
 * caller gets. Both sides must agree on the transaction codes and on the order each argument is
 * written and read, or the parcels will be read wrongly.
 */
package com.landaRen.GameStateService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface  IGameStateService extends IInterface
{
  public static final String DESCRIPTOR = "com.landaRen.GameStateService.IGameStateService";

  public boolean RegisterReceiver(IGameStateServiceReceiver receiver) throws RemoteException;

  public void UnRegisterReceiver(IGameStateServiceReceiver receiver) throws RemoteException;

  public String GetApiVersion() throws RemoteException;

  public void SendRequestToGame(int request_type, String params) throws RemoteException;

  public static abstract class  Stub extends Binder implements IGameStateService
  {
    static final int TRANSACTION_RegisterReceiver = 1;

    static final int TRANSACTION_UnRegisterReceiver = 2;

    static final int TRANSACTION_GetApiVersion = 3;

    static final int TRANSACTION_SendRequestToGame = 4;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the local object directly when the binder lives in this process, so calls skip
     * parceling. Any other binder is wrapped in a Proxy, and a null binder gives null.
     */
    public static IGameStateService asInterface(IBinder obj)
    {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IGameStateService))) {
        return ((IGameStateService)iin);
      }
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Maps each known transaction code to its method name, and returns null for any other code.
     */
    public static String getDefaultTransactionName(int transactionCode)
    {
      switch (transactionCode)
      {
      case TRANSACTION_RegisterReceiver:
        return "RegisterReceiver";
      case TRANSACTION_UnRegisterReceiver:
        return "UnRegisterReceiver";
      case TRANSACTION_GetApiVersion:
        return "GetApiVersion";
      case TRANSACTION_SendRequestToGame:
        return "SendRequestToGame";
      }
      return null;
    }

    public String getTransactionName(int transactionCode) {
      return getDefaultTransactionName(transactionCode);
    }

    public int getMaxTransactionId() {
      return 3;
    }

    /**
     * Reads each argument in the same order the Proxy wrote it. enforceNoDataAvail rejects a
     * parcel that still has unread bytes after the expected arguments.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      String descriptor = DESCRIPTOR;
      // System codes such as INTERFACE_TRANSACTION skip the token check.
      if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
          data.enforceInterface(descriptor);
      }
      // Answers the framework's descriptor query by writing the interface name into the reply.
      if (code == INTERFACE_TRANSACTION) {
          reply.writeString(descriptor);
          return true;
      }
      switch (code)
      {
      case TRANSACTION_RegisterReceiver:
      {
        // A null binder in the parcel becomes a null receiver, because asInterface returns null
        // for it.
        IGameStateServiceReceiver _arg0 = IGameStateServiceReceiver.Stub.asInterface(data.readStrongBinder());
        data.enforceNoDataAvail();
        boolean _result = RegisterReceiver(_arg0);
        // The no-exception marker must come before the result, because Proxy calls readException
        // before it reads the boolean.
        reply.writeNoException();
        reply.writeBoolean(_result);
        break;
      }
      case TRANSACTION_UnRegisterReceiver:
      {
        IGameStateServiceReceiver _arg0 = IGameStateServiceReceiver.Stub.asInterface(data.readStrongBinder());
        data.enforceNoDataAvail();
        UnRegisterReceiver(_arg0);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_GetApiVersion:
      {
        String _result = GetApiVersion();
        reply.writeNoException();
        reply.writeString(_result);
        break;
      }
      case TRANSACTION_SendRequestToGame:
      {
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        data.enforceNoDataAvail();
        // Nothing is written to the reply here, because Proxy sends this call one-way with no
        // reply parcel.
        SendRequestToGame(_arg0, _arg1);
        break;
      }
      default:
        // Codes this interface does not know fall through to the base Binder handling.
        return super.onTransact(code, data, reply, flags);
      }

      return true;
    }

    /**
     * Client-side implementation that turns each method call into a transact on the remote binder.
     */
    private static class  Proxy implements IGameStateService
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

      public boolean RegisterReceiver(IGameStateServiceReceiver receiver)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try
        {
          // The interface token goes first so that enforceInterface on the receiving side can
          // check it. readException then rethrows any exception the service reported, before the
          // result is read.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(receiver);
          this.mRemote.transact(TRANSACTION_RegisterReceiver, _data, _reply, 0);
          _reply.readException();
          boolean _result = _reply.readBoolean();
          return _result;
        }
        finally
        {
          // Both pooled parcels are recycled in finally, so they are returned even when transact
          // or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      public void UnRegisterReceiver(IGameStateServiceReceiver receiver) throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(receiver);
          this.mRemote.transact(TRANSACTION_UnRegisterReceiver, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String GetApiVersion() throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_GetApiVersion, _data, _reply, 0);
          _reply.readException();
          String _result = _reply.readString();
          return _result;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void SendRequestToGame(int request_type, String params) throws RemoteException
      {
        Parcel _data = Parcel.obtain(asBinder());
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(request_type);
          _data.writeString(params);
          // FLAG_ONEWAY makes transact return without waiting, so the caller never learns whether
          // the service failed.
          this.mRemote.transact(TRANSACTION_SendRequestToGame, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
    }
  }

  /**
   * No-op implementation that returns false or null and has no binder.
   */
  public static class  Default implements IGameStateService
  {
    public boolean RegisterReceiver(IGameStateServiceReceiver receiver) throws RemoteException
    {
      return false;
    }

    public void UnRegisterReceiver(IGameStateServiceReceiver receiver) throws RemoteException
    {
    }

    public String GetApiVersion() throws RemoteException
    {
      return null;
    }

    public void SendRequestToGame(int request_type, String params) throws RemoteException
    {
    }

    public IBinder asBinder()
    {
      return null;
    }
  }
}
