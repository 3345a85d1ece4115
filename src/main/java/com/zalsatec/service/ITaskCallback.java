/*
 * Defines the channel from the service back to its clients, a single optResp(receiver, success,
 * msg) call, together with the Binder code that carries it between processes. Proxy writes the
 * interface token, the receiver, success as an int 1 or 0, and msg into a Parcel, then transacts.
 * Stub.onTransact checks the token, reads the values back in the same order and calls the local
 * optResp.
 */
package com.zalsatec.service;

import android.os.IBinder;

public interface ITaskCallback extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.zalsatec.service.ITaskCallback
{
private static final java.lang.String DESCRIPTOR = "com.zalsatec.service.ITaskCallback";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.zalsatec.service.ITaskCallback interface,
 * generating a proxy if needed.
 */
public static com.zalsatec.service.ITaskCallback asInterface(android.os.IBinder obj)
{
// A null binder yields null. A binder that lives in this process returns its local object
// directly, and any other binder is wrapped in a Proxy.
if ((obj==null)) {
return null;
}
android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.zalsatec.service.ITaskCallback))) {
return ((com.zalsatec.service.ITaskCallback)iin);
}
return new com.zalsatec.service.ITaskCallback.Stub.Proxy(obj);
}
public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_optResp:
{
// Rejects a parcel whose interface token does not match DESCRIPTOR. The three reads must mirror
// the writes in Proxy.optResp, and any nonzero int decodes as true.
data.enforceInterface(DESCRIPTOR);
int _arg0;
_arg0 = data.readInt();
boolean _arg1;
_arg1 = (0!=data.readInt());
java.lang.String _arg2;
_arg2 = data.readString();
this.optResp(_arg0, _arg1, _arg2);
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.zalsatec.service.ITaskCallback
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
public void optResp(int receiver, boolean success, java.lang.String msg) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(receiver);
_data.writeInt(((success)?(1):(0)));
_data.writeString(msg);
// Flag 0 makes this a blocking two-way call: the caller waits for the remote optResp to return.
// readException then rethrows any exception the remote side reported.
mRemote.transact(Stub.TRANSACTION_optResp, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Code that both sides must agree on for optResp. It is the first user transaction code, so any
 * reordering of methods changes it.
 */
static final int TRANSACTION_optResp = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void optResp(int receiver, boolean success, java.lang.String msg) throws android.os.RemoteException;
}
