/*
 * Runs a queued operation in two phases and tracks its progress in a state string. execute runs
 * doExecute and moves the state from INQUEUE to EXECUTING, then to EXECUTED or EXEC_FAILED.
 * onSuccess runs doPost and moves the state to OPERATING, then to OPERATED or OPER_FAILED. While
 * doExecute runs, RequestParser.execFlag holds isExclusive(), and RequestParser.request reads it
 * to choose its error codes.
 */
package com.zalsatec.net;

import android.util.Log;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

public abstract class AbstractAsyncOperation implements AsyncOperation {
    public String state = "INQUEUE";

    protected abstract void doExecute() throws Exception;

    protected abstract void doPost() throws Exception;

    public boolean isExclusive() {
        return false;
    }

    @Override
    public void execute() {
        this.state = "EXECUTING";
        try {
            // Set before doExecute so that any request made inside it on this thread sees the
            // flag.
            RequestParser.execFlag.set(isExclusive());
            Log.d(this.getClass().getSimpleName(), "exec()");
            this.doExecute();
            this.state = "EXECUTED";
        } catch (RuntimeException e) {
            Log.e("ZalsaTec:AbstractAsyncOperation", "============RuntimeException: " + e.toString());
            e.printStackTrace();
            this.state = "EXEC_FAILED";
        } catch (Exception e) {
            Log.e("ZalsaTec:AbstractAsyncOperation", "============Exception: " + e.toString());
            e.printStackTrace();
            this.state = "EXEC_FAILED";
        } finally {
            // Runs even on failure, so later requests on this thread do not inherit the flag; it
            // is left as false, not cleared to null, and request treats those two values
            // differently.
            RequestParser.execFlag.set(false);
        }
    }

    @Override
    public void onSuccess() {
        this.state = "OPERATING";
        try {
            Log.d(this.getClass().getSimpleName(), "post()");
            this.doPost();
            this.state = "OPERATED";
        } catch (Exception e) {
            e.printStackTrace();
            this.state = "OPER_FAILED";
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public boolean isNetworkOperation() {
        return true;
    }

    @Override
    public int matchAgainst(AsyncOperation other) {
        return -1;
    }
}
