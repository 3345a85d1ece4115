/*
 * Declares the binder calls of DataService. Each returns nothing and is declared to throw
 * RemoteException. Stub is the base that a local implementation extends, so that one object is
 * both the binder and the interface.
 */
package com.zalsatec.service;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binder interface of DataService. The service runs in the app's own process, so a client always
 * gets the service's Stub itself back from asInterface and calls it directly.
 */
public interface ITask extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements ITask {
        /**
         * Key under which the Stub registers itself; asInterface finds the local object only when
         * it queries this same string.
         */
        private static final String DESCRIPTOR = "com.zalsatec.service.ITask";

        public Stub() {
            // Registering here is what lets queryLocalInterface hand this very object back to a
            // caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITask asInterface(IBinder obj) {
            // A null binder gives null. A binder with no local ITask under the descriptor also
            // gives null, because nothing here wraps a remote binder.
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ITask ? (ITask) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder and asInterface map between the same object.
            return this;
        }
    }

    void registerCallback(ITaskCallback cb) throws RemoteException;
    void unregisterCallback(ITaskCallback cb) throws RemoteException;
    void login(String username, String password, String domain) throws RemoteException;
    void getSpace() throws RemoteException;
    void listDir(String dirid) throws RemoteException;
    void listFile(String dirid, String order, int pos, int count) throws RemoteException;
    void listDirFile(String dirid, String order, int type) throws RemoteException;
    void upload(String dirid, String path, String filename, boolean override, boolean encrypt, long pos, String fileid, String fileserver, String token, boolean isBlock) throws RemoteException;
    void download(String taskid, String fileid, String path, boolean append, boolean open, boolean isBlock) throws RemoteException;
    void stopUpload(String path, boolean clear) throws RemoteException;
    void stopDownload(String path, boolean clear) throws RemoteException;
    void createShare(String fileid) throws RemoteException;
    void sendShare(String shareid, String email, String desc) throws RemoteException;
    void renameDir(String dirid, String dirname) throws RemoteException;
    void createDir(String parentid, String dirname, boolean sub) throws RemoteException;
    void deleteDir(String dirid) throws RemoteException;
    void renameFile(String fileid, String filename) throws RemoteException;
    void deleteFile(String filelist) throws RemoteException;
    void addComment(String fileid, String comment) throws RemoteException;
    void listComment(String fileid) throws RemoteException;
    void search(String style, String order, String source, boolean sub) throws RemoteException;
}
