/*
 * Binder interface the transmission service uses to push task changes to a listener that may live
 * in another process. asInterface returns the local Stub object for an in-process binder and
 * otherwise wraps the binder in Proxy. Proxy writes the interface token, a presence flag and the
 * parcelled TaskInfo, then waits on the transaction. onTransact reads the same layout back and
 * dispatches code 1 to onTaskUpdate and code 2 to onTaskComplete.
 */
package com.zalsatec.model.trans.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalsatec.model.trans.TaskInfo;

/**
 * Transmission 回调接口
 */

public interface RawListener extends IInterface {

    void onTaskUpdate(TaskInfo task) throws RemoteException;

    void onTaskComplete(TaskInfo task) throws RemoteException;

    abstract class Stub extends Binder implements RawListener {
        /**
         * Registering under the descriptor lets queryLocalInterface return this object for callers
         * in the same process.
         */
        public Stub() {
            this.attachInterface(this, "com.zalsatec.model.trans.internal.IRawListener");
        }

        /**
         * A null binder gives a null listener.
         */
        public static RawListener asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface("com.zalsatec.model.trans.internal.IRawListener");
            return (RawListener) (((iface != null) && (iface instanceof RawListener)) ? iface : new RawListener.Stub.Proxy(obj));

        }

        /**
         * Proxy and onTransact must agree on codes and field order: token, then an int flag, then
         * the TaskInfo fields.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zalsatec.model.trans.internal.IRawListener");
                    return true;
                case 1: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.IRawListener");
                    TaskInfo task;
                    // A zero flag means the sender passed null, so the callback receives null.
                    if (0 != data.readInt()) {
                        task = TaskInfo.CREATOR.createFromParcel(data);
                    } else {
                        task = null;
                    }
                    this.onTaskUpdate(task);
                    // Writes the no-exception marker that the caller's reply.readException
                    // expects.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.IRawListener");
                    TaskInfo task;
                    if (0 != data.readInt()) {
                        task = TaskInfo.CREATOR.createFromParcel(data);
                    } else {
                        task = null;
                    }
                    this.onTaskComplete(task);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side for a binder from another process; flag 0 makes each call wait for the
         * reply.
         */
        private static class Proxy implements RawListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTaskUpdate(TaskInfo task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.IRawListener");
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTaskComplete(TaskInfo task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.IRawListener");
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
