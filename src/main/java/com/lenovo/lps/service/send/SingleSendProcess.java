/*
 * Declares a binder interface with one call that passes an event string and answers whether
 * sending succeeded.
 */
package com.lenovo.lps.service.send;

import android.os.IInterface;
import android.os.RemoteException;

/** The single-send process: takes one event in its text form and answers whether it was sent. */
public interface SingleSendProcess extends IInterface {
	boolean send(String jsonArrayString) throws RemoteException;
}
