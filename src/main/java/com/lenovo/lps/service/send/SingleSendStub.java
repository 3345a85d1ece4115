/*
 * Service side of the same Binder interface. asInterface hands back the local object when the
 * binder lives in this process, otherwise it wraps the binder in SingleSendProxy. onTransact
 * answers interface queries and, for transaction 1, checks the token, calls send with the string,
 * and replies with no exception followed by 1 or 0.
 */
package com.lenovo.lps.service.send;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SingleSendStub extends Binder implements
		SingleSendProcess {
	public static SingleSendProcess asInterface(IBinder remote) {
		if(remote == null)
			return null;
		IInterface ii = remote
				.queryLocalInterface("com.lenovo.lps.service.send.ISingleSendProcess");
		if ((ii == null) || !(ii instanceof SingleSendProcess))
			return new SingleSendProxy(remote);
		else
			return (SingleSendProcess) ii;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.lenovo.lps.service.send.ISingleSendProcess");
			return true;
		case 1:
			data.enforceInterface("com.lenovo.lps.service.send.ISingleSendProcess");
			boolean res = send(data.readString());
			reply.writeNoException();
			reply.writeInt(res ? 1 : 0);
			return true;
	}
	return super.onTransact(code, data, reply, flags);
	}
}
