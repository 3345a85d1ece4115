/*
 * Client side of a Binder call. send writes the interface token and the JSON array string, issues
 * transaction 1 on the remote binder, rethrows any exception the remote side reported, and reads a
 * nonzero int as true.
 */
package com.lenovo.lps.service.send;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class SingleSendProxy implements SingleSendProcess {
	private IBinder remote;

	SingleSendProxy(IBinder r) {
		remote = r;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public boolean send(String jsonArrayString) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		boolean res;
		try {
			data.writeInterfaceToken("com.lenovo.lps.service.send.ISingleSendProcess");
			data.writeString(jsonArrayString);
			remote.transact(1, data, reply, 0);
			reply.readException();
			res = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
		return res;
	}
}
