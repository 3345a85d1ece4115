/*
 * Binder interface through which a client controls the transmission service: cancel by id, add one
 * or many tasks, remove a task, register or unregister a RawListener, and read a version number.
 * Stub.asInterface returns the service object directly in-process and a Proxy otherwise. Each
 * Proxy method writes the token and its argument, waits on a transaction with a fixed code, and
 * rethrows any remote exception. Stub.onTransact decodes codes 1 to 7 in the same order and calls
 * the abstract methods, so the write order and read order must change together.
 */
package com.zalsatec.model.trans.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalsatec.model.trans.TaskInfo;

import java.util.List;

public interface TransmissionInterface extends IInterface {

    void cancelTask(String taskId) throws RemoteException;

    void addTasks(List<TaskInfo> tasks) throws RemoteException;

    void addTask(TaskInfo task) throws RemoteException;

    void removeTask(TaskInfo task) throws RemoteException;

    void registerListener(RawListener listener) throws RemoteException;

    void unregisterListener(RawListener listener) throws RemoteException;

    int getVersion() throws RemoteException;

    abstract class Stub extends Binder implements TransmissionInterface {

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface hand back this object to
            // callers in the same process.
            this.attachInterface(this, "com.zalsatec.model.trans.internal.ITransmission");
        }

        /**
         * A null binder gives null. A local object is returned as is only if it implements this
         * interface; otherwise the binder is wrapped in a Proxy.
         */
        public static TransmissionInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface("com.zalsatec.model.trans.internal.ITransmission");
            return (TransmissionInterface) (((iface != null) && (iface instanceof TransmissionInterface)) ?
                    iface : new TransmissionInterface.Stub.Proxy(obj));

        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string used by
                // attachInterface and enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zalsatec.model.trans.internal.ITransmission");
                    return true;
                case 1: {
                    // A parcel whose token does not match this descriptor is refused before any
                    // argument is read.
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    String taskId = data.readString();
                    this.cancelTask(taskId);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    // Rebuilds the list written by writeTypedList; a null list sent by the proxy
                    // arrives here as null.
                    List<TaskInfo> tasks = data.createTypedArrayList(TaskInfo.CREATOR);
                    this.addTasks(tasks);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    TaskInfo task;
                    // The int flag written by the proxy tells a null task (0) from a parcelled
                    // one.
                    if (0 != data.readInt()) {
                        task = TaskInfo.CREATOR.createFromParcel(data);
                    } else {
                        task = null;
                    }
                    this.addTask(task);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    TaskInfo task;
                    if (0 != data.readInt()) {
                        task = TaskInfo.CREATOR.createFromParcel(data);
                    } else {
                        task = null;
                    }
                    this.removeTask(task);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    // The binder read here is passed through asInterface, so the service receives
                    // either the caller's own object (same process) or a Proxy; a null binder
                    // becomes a null listener.
                    RawListener listener = RawListener.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    RawListener listener = RawListener.Stub.asInterface(data.readStrongBinder());
                    // A listener from another process arrives as a newly created Proxy, not the
                    // object that was passed to registerListener.
                    this.unregisterListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.zalsatec.model.trans.internal.ITransmission");
                    int version = this.getVersion();
                    // The no-exception marker goes before the version, so the proxy's
                    // readException consumes it and readInt then reads the version.
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                default:
                    // Codes outside 1 to 7 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side for a binder in another process; flag 0 on transact makes every call wait
         * for the reply.
         */
        private static class Proxy implements TransmissionInterface {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void cancelTask(String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    // The id is written as a string and may be null.
                    data.writeString(taskId);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void addTasks(List<TaskInfo> tasks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    // writeTypedList also encodes the count and any null list, matching
                    // createTypedArrayList on the stub side.
                    data.writeTypedList(tasks);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addTask(TaskInfo task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    // Flag 1 precedes the parcelled task and flag 0 stands for null, matching the
                    // stub's readInt check.
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeTask(TaskInfo task) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(RawListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    // Sends the listener's binder, not the object, so the service can call back
                    // across processes; a null listener is sent as a null binder.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(RawListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zalsatec.model.trans.internal.ITransmission");
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    // The version is read inside try, so both parcels are recycled only after it
                    // is taken.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }
}
