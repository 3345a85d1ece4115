/*
 * Task callbacks: one before work begins, then success or failure.
 */
package com.zalsatec.model.listener2;

/**
 * 任务listener
 */
public interface TaskListener {

    void onPrepare();

    void onSuccess();

    void onFailure();
}
