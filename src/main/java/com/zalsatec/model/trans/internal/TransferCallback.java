/*
 * Receives a TransferTask's lifecycle changes; TransferTask's notify methods call these with the
 * task itself when a listener is set.
 */
package com.zalsatec.model.trans.internal;

/**
 * 任务回调
 */
public interface TransferCallback {
    void onWaiting(TransferTask task);

    void onStarted(TransferTask task);

    void onFailed(TransferTask task);

    void onProgress(TransferTask task);

    void onPaused(TransferTask task);

    void onCancelled(TransferTask task);

    void onFinished(TransferTask task);
}
