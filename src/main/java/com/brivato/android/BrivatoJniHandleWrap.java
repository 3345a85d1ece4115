/*
 * Handler base for tasks run on a BrivatoCadJniLoopWrap thread, whose jnisendMessage delivers a
 * message and waits until it completes. jnilock moves from PENDING to EXECUTING to FINISHED, or to
 * CANCELD when RunUILoop releases a waiter. The handle's own monitor guards jnilock and carries
 * the wake-up.
 */
package com.brivato.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.debugTools.debugTool;

public abstract class BrivatoJniHandleWrap extends Handler {
	private static final String TAG = "BrivatoJniHandleWrap";
	static final int QUITLOOP = 123456;
	int jnilock = PENDING;
	Message mMsg;
	
	static final int PENDING    = 1;
    static final int EXECUTING  = 2;
    static final int FINISHED   = 3;
    static final int CANCELD    = 4;
	
	public BrivatoJniHandleWrap(Looper looper) {
		super(looper);
		debugTool.i(TAG, "JniHandleWrap");
	}

	public boolean jnisendMessage(Message msg) {
		debugTool.i(TAG, "jnisendMessage");
		// The Looper must belong to a BrivatoCadJniLoopWrap thread, or this cast throws.
		BrivatoCadJniLoopWrap mEGLLoopThread = (BrivatoCadJniLoopWrap)getLooper().getThread();
		// Three paths: on the loop thread the message runs inline; while that thread is inside
		// RunUILoop the task goes through its queue; otherwise it goes through the Looper and the
		// caller waits.
		if (Thread.currentThread() == mEGLLoopThread) { //调用了RunUILoop,window中GUI线程调用.
			this.dispatchMessage(msg); 
			debugTool.i(TAG, "jnisendMessage1");
			return true;
		} 
		else if(mEGLLoopThread.isRunLooping()){//在后台NDK线程中执行
			mEGLLoopThread.SendMessage(this);
			debugTool.i(TAG, "jnisendMessage2");
			return true;
		}
		else {   //没有调用RunUILoop，而是调用Looper.loop,window窗体线程调用.
			boolean ret = false;
			jnilock = PENDING;
			//锁住UI,避免UI线程未执行就退出
			mMsg = msg;
			BrivatoJniHandleWrap old = mEGLLoopThread.SetUIHandle(this);
			ret = this.sendMessage(msg);
			mMsg = null;
			// The check skips waiting when the message already finished or sendMessage returned
			// false. The one-second poll catches a notify that lands before wait starts. Restoring
			// old afterwards lets nested calls stack.
			if(jnilock != FINISHED && jnilock != CANCELD && ret == true) {
				synchronized(this)
				{
					while(true) {
						try {
							this.wait(1000);
						} catch(InterruptedException e) {

						}
						if(jnilock == FINISHED)
							break;
						if(jnilock == CANCELD) 
							break;
					}
				}
			}
			mEGLLoopThread.SetUIHandle(old); 
			debugTool.i(TAG, "jnisendMessage3");
			return ret;
		}
	}
	
	/*
	 * This is a implementation for jnisendMessage with message jnilock support
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {// message handing on UI thread
		debugTool.i(TAG, "handleMessage1");
		synchronized(this)
		{
			jnilock = EXECUTING;
		}
		handleMessageWrap(msg);
		synchronized(this) {
			jnilock = FINISHED;
			this.notify();
		}
		debugTool.i(TAG, "handleMessage2");
	}

	abstract void handleMessageWrap(Message msg);
}
