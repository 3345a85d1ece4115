/*
 * Checked exception for a failed transfer that carries only a message, never a cause.
 */
package com.zalsatec.model.trans.internal;

/**
 * A transfer failure; the message is the error text that is shown for the task (TaskInfo.ERROR_*).
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }
}
