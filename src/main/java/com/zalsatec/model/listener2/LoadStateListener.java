/*
 * Callbacks for loading start, success, failure and empty results, plus refresh and retry.
 */
package com.zalsatec.model.listener2;

/**
 * 加载状态监听器
 */
public interface LoadStateListener {

    public void onLoadStart();

    public void onLoadSuccess();

    public void onLoadFailure();

    public void onLoadEmpty();

    public void onRefresh();

    public void onRetry();

}
