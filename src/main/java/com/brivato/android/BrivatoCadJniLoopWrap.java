/*
 * A HandlerThread that owns the CAD library's JNI objects and an offscreen EGL pbuffer context
 * made current on it, and that can run a nested task loop. When its Looper starts,
 * onLooperPrepared sets up EGL and creates the JNI call object and its wrapper; resize_surface
 * later swaps the pbuffer for one of a requested size. Callers hand BrivatoJniHandleWrap tasks to
 * the shared queue with SendMessage (front, blocking) or PostMessage (back, returns at once), and
 * RunUILoop drains it until QuitUILoop's marker arrives. This object's monitor guards the queue,
 * the loop depth and the current UI handle, and wakes the loop when tasks arrive.
 */
package com.brivato.android;

import android.content.Context;
import android.opengl.EGL14;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.debugTools.debugTool;
import com.rensabex.CadLibStandIn;
import com.rensabex.JNIMethodCall;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class BrivatoCadJniLoopWrap extends HandlerThread {
	private static String TAG = "BrivatoCadJniLoopWrap";
	public Context mContext;
	private BrivatoCADJniWrap cadJniWrap;
	public JNIMethodCall m_JNIMethodCall;
	public Vector<BrivatoJniHandleWrap> m_JniHandleWraps;
	/**
	 * Handle whose jnisendMessage is waiting on a message sent through the Looper; RunUILoop
	 * cancels it on entry so that waiter returns.
	 */
	BrivatoJniHandleWrap m_CurrentUIHandle = null;
	/**
	 * Number of RunUILoop calls currently active, nested ones included; isRunLooping reports
	 * whether it is above zero.
	 */
	private int m_LoopDepths = 0;
	private int[] mKeyCode;
	/**
	 * 当前相关EGL对象
	 */
	private EGLDisplay eglDisplay = null;
	private EGLSurface eglSurface = null;
	private EGLContext eglContext = null;
	private EGL10 egl;
	
    public BrivatoCadJniLoopWrap(Context context,int [ ] keycode) {
        super("cadJni");
        mKeyCode = keycode;
        debugTool.i(TAG, "CadJniLoopWrap constructor1");
        mContext = context;
        m_JniHandleWraps = new Vector<BrivatoJniHandleWrap>();
        m_LoopDepths = 0;
        debugTool.i(TAG, "CadJniLoopWrap constructor2");
    }

    /**
     * 使用EGL创建一个512x512像素缓冲区(pbuffer)的EGLSurface并设为当前
     */
    private boolean initEGL() {
		debugTool.i(TAG, "initEGL start");

		egl = (EGL10) EGLContext.getEGL();
		 debugTool.i(TAG, "CadJniLoopWrap getEGLok");
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		debugTool.i(TAG, "CadJniLoopWrap eglGetDisplayok");
		// Each failing step below calls destroyEGL and returns false; destroyEGL acts only once
		// eglSurface is set, so a failure before the surface exists leaves egl and any created
		// context in place.
		if (EGL10.EGL_NO_DISPLAY == eglDisplay) {
			debugTool.i(TAG, "initEGL failed1");
			destroyEGL();
			return false;
		}
		final int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
			destroyEGL();
			debugTool.i(TAG, "initEGL failed2");
			return false;
		}

		
		debugTool.i(TAG, "EGL version = " + version[0] + "." + version[1]);

		// 查询一个正确的配置
		final int[] configAttrs = new int[] { EGL10.EGL_SURFACE_TYPE, 4,
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE,
				8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE };
		int numConfigs[] = new int[1];
		EGLConfig eglConfigs[] = new EGLConfig[1];
		// Asks for at most one config with 8-bit red, green and blue and a 16-bit depth buffer;
		// zero matches counts as failure.
		if (!egl.eglChooseConfig(eglDisplay,
				configAttrs, eglConfigs, 1, numConfigs) || numConfigs[0] <= 0) {
			destroyEGL();
			debugTool.i(TAG, "initEGL failed3");
			return false;
		}
		final EGLConfig eglConfig = eglConfigs[0];
		debugTool.i(TAG, "initEGL eglConfigok");
		// 创建 openGl ES context,没有启用共享
		eglContext = egl.eglCreateContext(eglDisplay,
				eglConfig, EGL10.EGL_NO_CONTEXT, null);
		debugTool.i(TAG, "initEGL eglCreateContextok");
		if (EGL10.EGL_NO_CONTEXT == eglContext) {
			destroyEGL();
			debugTool.i(TAG, "initEGL failed4");
			return false;
		}
		// 创建一个允许渲染到平台独立的像素缓冲区(pbuffer)的EGLSurface
		final int[] attribs = new int[] { EGL10.EGL_WIDTH, 512,
				EGL10.EGL_HEIGHT, 512, EGL10.EGL_LARGEST_PBUFFER,
				EGL14.EGL_TRUE, EGL10.EGL_NONE };
		// EGL_LARGEST_PBUFFER lets EGL allocate the largest pbuffer it can when 512x512 is not
		// available, instead of failing.
		eglSurface = egl.eglCreatePbufferSurface(eglDisplay,
				eglConfig, attribs);
		if (EGL10.EGL_NO_SURFACE == eglSurface) {
			destroyEGL();
			debugTool.i(TAG, "initEGL failed5");
			return false;
		}
		// 使context成为当前的EGL context
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface,
				eglSurface, eglContext)) {
			destroyEGL();
			debugTool.i(TAG, "initEGL failed6");
			return false;
		}
		debugTool.i(TAG, "initEGL stop");
		return true;
    }

    /**
     * 销毁EGL资源
     */
    private void destroyEGL() {
		// Unbinds the context from the current thread before destroying context and surface, then
		// clears egl so resize_surface runs initEGL again; eglDisplay is left set.
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext(eglDisplay, eglContext);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
			eglContext = null;
			egl = null;
		}
    }
    
    boolean resize_surface(int width, int height){
    	debugTool.i(TAG, "surface start");
    	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			debugTool.i(TAG, "surface failed1");
			return false;
		}
		if (egl == null) {
			// Sets up EGL if it was never created or was torn down by destroyEGL; any Throwable,
			// including a host without EGL, is swallowed and the null check below decides.
			try{
				initEGL();
			}catch(Throwable e){
				
			}
		}
		if (egl == null) return false; // no EGL on this host: nothing to resize
        egl.eglMakeCurrent(eglDisplay,
        		EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_CONTEXT);
		// 查询一个正确的配置
			final int[] configAttrs = new int[] { EGL10.EGL_SURFACE_TYPE, 4,
					EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE,
					8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE };
			int numConfigs[] = new int[1];
			EGLConfig eglConfigs[] = new EGLConfig[1];
			// Uses the same attributes as initEGL so the new surface fits the config eglContext
			// was created with, which eglMakeCurrent below requires.
			if (!egl.eglChooseConfig(eglDisplay,
					 configAttrs, eglConfigs, 1, numConfigs) || numConfigs[0] <= 0) {
				destroyEGL();
				debugTool.i(TAG, "surface failed2");
				return false;
			}
			final EGLConfig eglConfig = eglConfigs[0];
		
		// 创建一个允许渲染到平台独立的像素缓冲区(pbuffer)的EGLSurface
		final int[] attribs = new int[] { EGL10.EGL_WIDTH, width<1?1:width,
		EGL10.EGL_HEIGHT, height<1?1:height, EGL10.EGL_LARGEST_PBUFFER,
		EGL14.EGL_TRUE, EGL10.EGL_NONE };
		// Sizes below 1 are clamped, so a request of 0 by -5 gives a 1x1 pbuffer. The old surface
		// is destroyed before its replacement is made, and eglContext is reused, so objects
		// created in that context outlive the resize.
		egl.eglDestroySurface(eglDisplay, eglSurface);
		eglSurface = egl.eglCreatePbufferSurface(eglDisplay,
				eglConfig, attribs);
        if (EGL10.EGL_NO_SURFACE == eglSurface) {
        	destroyEGL();
        	 debugTool.i(TAG, "surface failed3");
        	return false;
        }
        
        // 使context成为当前的EGL context
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface,
				eglSurface, eglContext)) {
			destroyEGL();
			debugTool.i(TAG, "surface failed4");
			return false;
		}
		debugTool.i(TAG, "surface stop");
		return true;
    }

    @Override
    protected void onLooperPrepared() {
    	debugTool.i(TAG, "onLooperPrepared1");
    	// Runs on this thread once its Looper exists; the null check skips creation when
    	// getCADJniInstance already built the JNI object, and getCADJniWrap then builds the
    	// wrapper on demand.
    	if(m_JNIMethodCall == null) {
    		debugTool.i(TAG, "onLooperPrepared2");
    		// An EGL failure is ignored so the JNI objects are still created; resize_surface can
    		// retry EGL later. A host without EGL fails with an Error, so Throwable is caught.
    		try{
    			initEGL();
    		}catch(Throwable e){
    			
    		}
    		// BrivatoSDK.noNativeLibrary selects CadLibStandIn over JNIMethodCall; both get this
    		// thread and the key codes given to the constructor.
    		m_JNIMethodCall =  BrivatoSDK.noNativeLibrary ? new CadLibStandIn(mContext,this,mKeyCode) : new JNIMethodCall(mContext,this,mKeyCode);
    		cadJniWrap  = new BrivatoCADJniWrap(mContext,this,m_JNIMethodCall);
    		debugTool.i(TAG, "onLooperPrepared3");
    	}   	
    	debugTool.i(TAG, "onLooperPrepared4");
    }
    
    public BrivatoCADJniWrap getCADJniWrap() {
    	// Builds the wrapper on the calling thread when onLooperPrepared has not, creating the JNI
    	// object too if needed.
    	if(cadJniWrap == null) {
    		cadJniWrap  = new BrivatoCADJniWrap(mContext,this,getCADJniInstance());
    	}
    	return cadJniWrap;
    }
    
    public JNIMethodCall getCADJniInstance() {
    	if(m_JNIMethodCall == null) {
    		m_JNIMethodCall =  BrivatoSDK.noNativeLibrary ? new CadLibStandIn(mContext,this,mKeyCode) : new JNIMethodCall(mContext,this,mKeyCode);
    	}
    	return m_JNIMethodCall;
    }

	/**
	 * 将任务插入队首并等待其执行完成或取消
	 */
	void SendMessage(BrivatoJniHandleWrap handle) {
		debugTool.i(TAG, "SendMessage1");
		// Inserting at the head means the newest SendMessage task runs before earlier queued ones;
		// notify wakes RunUILoop from its one-second wait.
		synchronized (this) {
			handle.jnilock = BrivatoJniHandleWrap.PENDING; 
			m_JniHandleWraps.insertElementAt(handle, 0);
			notify(); // 曾经可能loop被挂起，增加了新事件，重新唤醒
		}
		// Returns only once the task is FINISHED or CANCELD, so it blocks until some RunUILoop
		// handles it. Because the state is rechecked after each one-second wait, a notify that
		// lands before wait starts delays the caller by at most a second; interrupts are ignored.
		while (true) {
			synchronized(handle)
			{
				try {
					handle.wait(1000);
				} catch(InterruptedException e) {

				}
				if(handle.jnilock == BrivatoJniHandleWrap.FINISHED)
					break;
				if(handle.jnilock == BrivatoJniHandleWrap.CANCELD)
					break;
			}
		}
		debugTool.i(TAG, "SendMessage2");
	}

	void PostMessage(BrivatoJniHandleWrap handle) {
		debugTool.i(TAG, "PostMessage1");
		synchronized (this) {
			handle.jnilock = BrivatoJniHandleWrap.PENDING; 
			// The task runs after everything already queued and after any SendMessage task added
			// later.
			m_JniHandleWraps.add(handle);
			notify(); // 曾经可能loop被挂起，增加了新事件，重新唤醒
		}
		debugTool.i(TAG, "PostMessage2");
	}
	
	BrivatoJniHandleWrap getAndRemoveFirstMessage() {
		debugTool.i(TAG, "getAndRemoveFirstMessage1");
		synchronized (this) {
			if (m_JniHandleWraps.size() > 0) {
				BrivatoJniHandleWrap handle = m_JniHandleWraps.elementAt(0);
				m_JniHandleWraps.remove(0);
				debugTool.i(TAG, "getAndRemoveFirstMessage2");
				return handle;
			}
		}
		debugTool.i(TAG, "getAndRemoveFirstMessage3");
		return null;
	}
	
	synchronized  boolean isRunLooping() {
		debugTool.i(TAG, "isRunLooping");
		if (m_LoopDepths > 0) 
			return true;
		else
			return false;
	}
	
	synchronized  BrivatoJniHandleWrap SetUIHandle(BrivatoJniHandleWrap handle) {
		debugTool.i(TAG, "SetUIHandle1");
		BrivatoJniHandleWrap old;
		old = m_CurrentUIHandle;
		m_CurrentUIHandle = handle;
		debugTool.i(TAG, "SetUIHandle2");
		return old;
	}

	/*
	 * 由中断返回UI线程执行,来完成UI消息循环执行
	 */
	public void RunUILoop() {
		debugTool.i(TAG, "RunUILoop1");
		boolean running = false;
		synchronized (this) {
			// A jnisendMessage caller waiting on a Looper-sent message is released here without
			// waiting for that message to finish.
			if (m_CurrentUIHandle != null) {
				synchronized(m_CurrentUIHandle)
				{
					m_CurrentUIHandle.jnilock = BrivatoJniHandleWrap.CANCELD;
					m_CurrentUIHandle.notifyAll();
				}
			}
			running = true; // 进入UI主线程任务循环
			m_LoopDepths++;
		}
		while (running) {
			BrivatoJniHandleWrap handle = getAndRemoveFirstMessage();
			while (handle != null) {  
				// 取出任务并做标上记,外部可以到此做取消工作
				Message msg = null;
				synchronized(handle)
				{
					// A handle whose mMsg is null is dropped without being marked FINISHED, so a
					// SendMessage caller for it keeps waiting.
					handle.jnilock = BrivatoJniHandleWrap.EXECUTING;
					msg = handle.mMsg;
				}
				if (msg != null) {
					// The quit marker ends only this loop level after marking its handle FINISHED;
					// tasks queued behind it stay for an enclosing or later loop.
					if (msg.getTarget() == null && msg.arg1 == BrivatoJniHandleWrap.QUITLOOP) {
						running = false;
						synchronized(handle)
						{
							handle.jnilock = BrivatoJniHandleWrap.FINISHED;
							handle.notify();
						}
						break;
					}
					// Runs the message on the thread calling RunUILoop, then marks the handle
					// FINISHED and wakes its waiter.
					handle.dispatchMessage(msg);
					synchronized(handle)
					{
						handle.jnilock = BrivatoJniHandleWrap.FINISHED;
						handle.notify();
					}
				}
				handle = getAndRemoveFirstMessage(); // 再取
			}
			if (!running) // 收到退出消息后结束循环
				break;
			synchronized (this) {
				try {
					// Sleeps up to one second when the queue is empty; SendMessage and PostMessage
					// notify this monitor to end the wait early.
					wait(1000);
				} catch (InterruptedException ex) {

				}
			}
		}
		synchronized (this) {
			m_LoopDepths--;
		}
		debugTool.i(TAG, "RunUILoop2");
	}

	/*
	 * 发送一个特殊消息，导致外部进入RunUILoop退出
	 */
	public void QuitUILoop() {
		debugTool.i(TAG, "QuitUILoop1");
		// getLooper waits until this thread has prepared its Looper and returns null if the thread
		// is not alive, so this needs a started thread.
		BrivatoJniHandleWrap handle = new BrivatoJniHandleWrap(this.getLooper()) {
			@Override
			public void handleMessageWrap(Message msg) {
			}
		};
		final Message mMsg = handle.obtainMessage();
		mMsg.arg1 = BrivatoJniHandleWrap.QUITLOOP;
		mMsg.setTarget(null); // target为空用于标记退出消息
		handle.mMsg = mMsg;
		PostMessage(handle);
		debugTool.i(TAG, "QuitUILoop2");
	}
}
