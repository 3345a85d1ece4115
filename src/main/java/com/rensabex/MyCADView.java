/*
 * Displays a CAD drawing produced by a native engine, reached through the SDK singleton, and turns
 * screen touches into single-point or two-point engine messages. onDraw either copies the engine's
 * shared pixel buffer into a cached bitmap and scales it into the dirty rectangle that
 * immediatelyRedraw reads from JNIMethodCall statics, or has the engine draw straight onto the
 * canvas. onTouchEvent keeps state across events (mode, start point, timestamps, hh, control,
 * isfirstDown, isReturnFromMove) to decide whether a one-finger drag goes to the running command
 * or becomes a simulated two-point pan. The surface callbacks create and destroy an EGL context
 * and window surface. Drawing, resizing and touch handling return early while
 * JNIMethodCall.isBackPerform is set or the hosting activity reports the file as not loaded.
 */
package com.rensabex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.debugTools.debugTool;
import com.enumcmd.cn.OCS_MSG;
import com.brivato.android.BrivatoCadFilesActivity;
import com.brivato.android.BrivatoSDK;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MyCADView extends SurfaceView implements
		SurfaceHolder.Callback {
	private static String TAG = "GcadMc.View";

	private Context mContext;

	boolean bNeedUiRedraw;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Gesture state: DRAG after a first finger goes down or after one of two fingers lifts, ZOOM
	 * while a second finger is down; ACTION_MOVE uses it to choose between one-point and two-point
	 * messages.
	 */
	private int mode = NONE;
	public Matrix m_Matrix;
	/**
	 * Time of the last down, pointer-up or two-point handover; ACTION_MOVE subtracts it to get the
	 * delay used to classify a drag.
	 */
	private Long currentTime = (long) 0;
	/**
	 * Reference point for drag classification: the down position, or pointer 1 after a pointer-up.
	 */
	private int startX,starY;
	private boolean isSingleMove = false;
	public Bitmap m_Bitmap;
	public boolean mReady = false;
	/**
	 * Set when a one-finger drag is sent as a simulated two-point gesture, so later moves go out
	 * as OM_TOUCH2MOVE and the up closes it with OM_TOUCH2UP.
	 */
	private  boolean hh = false;//标志是否该发动双点触摸功能
	public boolean use3dView = false;
	/**
	 * Set on a second-finger down; the first DRAG-mode move after a pointer-up consumes it to end
	 * the two-point gesture once.
	 */
	private boolean isTwos = false;
	/**
	 * Cleared when ACTION_DOWN was forwarded at once, so ACTION_UP does not send a second down.
	 */
	private boolean isfirstDown = true;
	/**
	 * EGL objects exist only between a successful initEGL and destroyEGL.
	 */
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	/**
	 * When true, IsCanSingleMove allows panning under any command (outside 3D), and a slow drag is
	 * never turned into a single touch down.
	 */
	public boolean bFullScreen = false;
	/**
	 * True once the gesture has moved or gained a second finger; an up with it still false is a
	 * tap.
	 */
	private boolean isPointSelected;
	/**
	 * Reset to false whenever the activity's tips message is empty; while true, touches go to the
	 * engine as plain single-point messages.
	 */
	private boolean isDowmPoint;
    /**
     * Set when a tiny, fast move was swallowed; ACTION_UP then sends a down before the up so the
     * engine still sees a tap.
     */
    private boolean isReturnFromMove=false;
	/**
	 * Asks the engine whether a command is executing; it does not read the field of the same name.
	 */
	public boolean isDowmPoint()
	{
		if(BrivatoSDK.getInstance(mContext).getJNIInstance().hasCommandExecutingNow()){
			return true;
		}
		else{
			return false;
		}
	}

	public void setDowmPoint(boolean isDowmPoint) {

	}

	public void setSingleMove(boolean singleMove) {
		isSingleMove = singleMove;
	}
	private int dFirstx;
	private int dFirsty;

	/**
	 * Decides whether a one-finger drag may pan the view instead of feeding the active command:
	 * never in 3D, always in full screen, never while a command other than CMD_PAN or CMD_ZOOM
	 * runs, otherwise per isSingleMove. For example, with "CMD_LINE" running it returns false.
	 */
	public boolean IsCanSingleMove() {
		debugTool.i(TAG,"IsCanSingleMove");
		if (use3dView) {
			return false;
		}
		if(bFullScreen)
			return true;
		String cmdStr = JNIMethodCall.getCurCommandName();
		// An empty name means no command is running.
		if (!cmdStr.isEmpty() && !cmdStr.equals("CMD_PAN") && !cmdStr.equals("CMD_ZOOM")) {
			return false;
		}
		if (isSingleMove)
		{
			return true;
		}
		debugTool.i(TAG,"IsCanSingleMove1");
		return false;
	}

	/**
	 * Registers this view for its own surface callbacks with an RGBA_8888 format; mReady stays
	 * false until surfaceCreated.
	 */
	public MyCADView(BrivatoCadFilesActivity mContext) {
		super(mContext);
		this.mContext = mContext;
		bNeedUiRedraw = false;
		use3dView = false;

		m_Matrix = new Matrix();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		mReady = false;
	}

	/**
	 * The context is cast to the activity without a type check, so this view must be hosted by
	 * that activity.
	 */
	private boolean isLoadOk(){
		debugTool.i(TAG,"isLoadOk");
		if(this.getContext()==null)
			return false;
		BrivatoCadFilesActivity activity = (BrivatoCadFilesActivity) this.getContext();
		if (activity!=null) {
			debugTool.i(TAG,"isLoadOk2");
			return activity.isloadOk;
		}
		debugTool.i(TAG,"isLoadOk3");
		return false;
	}

	public void onDraw(Canvas canvas) {
		debugTool.i(TAG,"onDraw1");

		if(JNIMethodCall.isBackPerform)
			return;
		if(!isLoadOk()){
			return;
		}
		// Filled by immediatelyRedraw with the engine's dirty rectangle when one is pending.
		RedrawRect rect = new RedrawRect(false,0,0,0,0);
		if (immediatelyRedraw(rect)) {
			try {
				int x1, y1, x2, y2;

				x1 = rect.pntLeftTop.x;
				y1 = rect.pntLeftTop.y;
				x2 = rect.pntRightBottom.x;
				y2 = rect.pntRightBottom.y;

				int width1 = BrivatoSDK.getInstance(mContext).getJNIInstance().width;
				int height1 = BrivatoSDK.getInstance(mContext).getJNIInstance().height;
				// The bitmap is created only once and refilled from the draw buffer on each draw
				// until it is recycled. If the engine size changes, the bitmap must be recycled so
				// it is rebuilt at the new size.
				if (m_Bitmap == null || m_Bitmap.isRecycled()) {
					debugTool.i(TAG,"createBitmap start");
					m_Bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
					debugTool.i(TAG,"createBitmap stop");
					if (m_Bitmap == null) {
						debugTool.i(TAG,"createBitmap failed");
					}
				}
				// Copies width1 × height1 ints from the shared buffer with a row stride of width1;
				// a buffer that is too short or null throws, and the catch below recycles the
				// bitmap.
				m_Bitmap.setPixels(JNIMethodCall.drawbuffer, 0, width1, 0, 0, width1, height1);

				Rect rect1 = new Rect(x1, y1, x2, y2);
				Rect rect2 = new Rect(0, 0, width1, height1);
				// Scales the whole engine image into the dirty rectangle, e.g. an 800×600 buffer
				// drawn into (0,0,400,300) is halved.
				canvas.drawBitmap(m_Bitmap, rect2, rect1, null);
			} catch (Exception e) {
				e.printStackTrace();
				if (m_Bitmap != null && !m_Bitmap.isRecycled()) {
					m_Bitmap.recycle();
					m_Bitmap = null;
				}
			}
		} else {
			// With no pending dirty rectangle the cached bitmap is released and the engine paints
			// onto the canvas itself.
			if (m_Bitmap != null && !m_Bitmap.isRecycled()) {
				m_Bitmap.recycle();
				m_Bitmap = null;
			}
			if (use3dView) {
				BrivatoSDK.getInstance(mContext).getJNIMethodCall().Draw2Device(canvas);
			} else {
				BrivatoSDK.getInstance(mContext).getJNIMethodCall().Draw2Device(canvas);
			}
		}
		debugTool.i(TAG,"onDraw2");
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		debugTool.i(TAG,"onWindowVisibilityChanged");
	}

	/**
	 * Makes the first onSizeChanged reach the engine even if the size did not change.
	 */
	private boolean mbCallInit = false;

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		debugTool.i(TAG,"onSizeChanged");
		if(!isLoadOk()){
			return;
		}
		if (w != oldw || h != oldh || (!mbCallInit)) {
			// Returns before mbCallInit is set, so the size is sent on a later call.
			if(JNIMethodCall.isBackPerform)
				return;
			BrivatoSDK.getInstance(mContext).getJNIMethodCall().FireViewSizeChanged(0, w, h);
			mbCallInit = true;
		}
		debugTool.i(TAG,"onSizeChanged1");
	}

	/**
	 * Zero until the first significant move of a gesture has been classified; reset on up and
	 * cancel so each gesture is classified once.
	 */
	private int control ;
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		debugTool.i(TAG,"onTouchEvent");

		if(JNIMethodCall.isBackPerform)
			return true;

		if(!isLoadOk()){
			return false;
		}
		if (TextUtils.isEmpty(BrivatoCadFilesActivity.instance.getTipsMessageValue())){
			isDowmPoint=false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			BrivatoCadFilesActivity.instance.hideToolbar(null);
		}
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				debugTool.i(TAG,"ACTION_DOWN");

				startX = (int) event.getX();
				starY = (int) event.getY();
				currentTime = System.currentTimeMillis();
				mode = DRAG;
				// When the drag must reach the command, the down is forwarded now; otherwise it is
				// held back until the move or up decides what the gesture is.
				if (isDowmPoint || !IsCanSingleMove()) {
					isfirstDown=false;
					int x = OCS_MSG.OM_TOUCH_DOWN.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) event.getX(), (int) event
							.getY(), 1);
				}
				debugTool.i(TAG,"ACTION_DOWN1");
				break;
			case MotionEvent.ACTION_UP:
				debugTool.i(TAG,"ACTION_UP");
				isTwos = false;
				control = 0;
				// A tap in pan mode: no move happened and no down was sent, so the held-back down
				// goes out here, followed by the up below.
				if (IsCanSingleMove() && !isPointSelected && !isDowmPoint&&isfirstDown) {
					isPointSelected = false;
					int x = OCS_MSG.OM_TOUCH_DOWN.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) (event
							.getX()), (int) event
							.getY(), 1);
				}
				// Ends a simulated two-point pan with OM_TOUCH2UP, using a fake second point 10 px
				// up and left, then sends a single move at the same spot.
				if (hh && !isDowmPoint && IsCanSingleMove()) {
					hh = false;
					int x1 = OCS_MSG.OM_TOUCH_MOVE.toInt();
					int x = OCS_MSG.OM_TOUCH2UP.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, (int) (event.getX(0)-10),(int) (event.getY(0)-10), (int) event.getX(0),
							(int) event.getY(0));
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x1, (int) event.getX(0), (int) event
							.getY(0), 1);
				} else {
					if (isReturnFromMove) {
						int x = OCS_MSG.OM_TOUCH_DOWN.toInt();
						BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) (event
										.getX()),
								(int) event.getY(), 1);
					}
					int x = OCS_MSG.OM_TOUCH_UP.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) (event.getX()), (int) event.getY(), 1);
				}
				isPointSelected = false;
				isfirstDown=true;
                isReturnFromMove=false;
				debugTool.i(TAG,"ACTION_UP1");
				break;
			case MotionEvent.ACTION_CANCEL:
				isTwos = false;
				control = 0;
				hh = false;
				isPointSelected = false;
				isfirstDown = true;
				isReturnFromMove = false;
				break;
			case MotionEvent.ACTION_MOVE:
				debugTool.i(TAG,"ACTION_MOVE");
				isPointSelected = true;
				// First move after one of two fingers lifted: closes the two-point gesture from
				// the points stored at pointer-up and restarts timing from pointer 0.
				if (!isDowmPoint && IsCanSingleMove() && isTwos && mode == DRAG) {
					startX = (int) event.getX(0);
					starY = (int) event.getY(0);

					isTwos = false;
					int x1 = OCS_MSG.OM_TOUCH_MOVE.toInt();
					currentTime = System.currentTimeMillis();
					int x = OCS_MSG.OM_TOUCH2UP.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, dFirstx, dFirsty, startX, starY);
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x1, dFirstx, dFirsty, 1);
				}

				if (mode == DRAG) {
					// Moves at or beyond the engine's width or height are consumed without being
					// sent.
					if ((int) event.getX() >= BrivatoSDK.getInstance(mContext).getJNIInstance().width
							|| event.getY() >= BrivatoSDK.getInstance(mContext).getJNIInstance().height) {
						return true;
					}
					if (!isDowmPoint && IsCanSingleMove()) {
						long moveCurrentTime = System.currentTimeMillis();
						long twoPointdelay = moveCurrentTime - currentTime;
						// Example: 1.5 px after 120 ms is swallowed as jitter; 3 px over 300 ms
						// gives a speed of 0.01 px/ms, below the threshold, so it becomes a single
						// touch down at the start point; a faster drag starts a simulated
						// two-point pan.
						if (control == 0) {
							double curDistance = Math.sqrt(Math.pow(event.getX(0) - startX, 2)
									+ Math.pow(event.getY(0) - starY, 2));
							double speed = curDistance / twoPointdelay;
							if (curDistance < 2 && twoPointdelay < 200) {// 移动很小且很快时先不处理
								debugTool.i(TAG,"ACTION_MOVE1");
                                isReturnFromMove = true;
								return true;
							} else {
								if (twoPointdelay > 200 && speed < 0.03683671024828522 && !bFullScreen) {
									int x = OCS_MSG.OM_TOUCH_DOWN.toInt();
									BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, startX, starY, 1);
									hh = false;
								} else {
									// The second point is a fixed 10 px up and left of the start
									// so the engine sees two fingers moving together, which it
									// handles as a pan.
									int x = OCS_MSG.OM_TOUCH2DOWN.toInt();
									BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, startX - 10, starY - 10, startX, starY);
									hh = true;
								}
                                isReturnFromMove = false;
								control ++;
							}
						}

					}
					if (hh && !isDowmPoint) {
						int x = OCS_MSG.OM_TOUCH2MOVE.toInt();
						BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, (int) event.getX(0) - 10,
								(int) event.getY(0) - 10, (int) event.getX(0), (int) event.getY(0));
					} else {
						int x = OCS_MSG.OM_TOUCH_MOVE.toInt();
						BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) event.getX(), (int) event.getY(),
								1);
					}
				} else if (mode == ZOOM) {
					int x = OCS_MSG.OM_TOUCH2MOVE.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
				}
				// Only in the engine's immediate-draw mode does a move trigger onDraw, which then
				// uses the dirty rectangle.
				if (BrivatoSDK.getInstance(mContext).getJNIMethodCall().IsDrawImmediately() == 1) {
					invalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger switches to ZOOM and starts a two-point gesture with both real
				// pointers.
				if (event.getPointerCount() > 1) {
					debugTool.i(TAG,"ACTION_POINTER_DOWN");
					isPointSelected = true;
					isTwos = true;
					mode = ZOOM;
					int x = OCS_MSG.OM_TOUCH2DOWN.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
					debugTool.i(TAG,"ACTION_POINTER_DOWN1");
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Stores pointer 1 as the new start and pointer 0 as dFirstx/dFirsty, then ends
				// the two-point gesture; the next DRAG move uses these values.
				if (event.getPointerCount() > 1) {
					debugTool.i(TAG,"ACTION_POINTER_UP");
					currentTime = System.currentTimeMillis();
					startX = (int) event.getX(1);
					starY = (int) event.getY(1);
					dFirstx = (int) event.getX(0);
					dFirsty = (int) event.getY(0);
					mode = DRAG;
					int x = OCS_MSG.OM_TOUCH_MOVE.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouchMessage(x, (int) event.getX(0), (int) event.getY
							(0), 1);

					x = OCS_MSG.OM_TOUCH2UP.toInt();
					BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTouch2Message(x, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
					debugTool.i(TAG,"ACTION_POINTER_UP1");
				}
				break;
		}
			debugTool.i(TAG,"ACTION_MOVE2");
			return true;

	}

	/**
	 * Copies the engine's static dirty rectangle into rect and clears bRedraw, so each redraw
	 * request is drawn only once.
	 */
	private boolean immediatelyRedraw(RedrawRect rect) {
		debugTool.i(TAG,"ACTION_MOVE");
		if(JNIMethodCall.isBackPerform)
			return false;
		if(!isLoadOk()){
			return false;
		}
		if (BrivatoSDK.getInstance(mContext).getJNIMethodCall().IsDrawImmediately() == 1 && JNIMethodCall.bRedraw) {
			rect.pntLeftTop.x = JNIMethodCall.x1;
			rect.pntLeftTop.y = JNIMethodCall.y1;
			rect.pntRightBottom.x = JNIMethodCall.x2;
			rect.pntRightBottom.y = JNIMethodCall.y2;

			JNIMethodCall.bRedraw = false;
			debugTool.i(TAG,"ACTION_MOVE1");
			return true;
		}
		debugTool.i(TAG,"ACTION_MOVE2");
		return false;
	}

	/**
	 * Unlike the activity constructor, this one neither creates m_Matrix nor registers the surface
	 * callback.
	 */
	public MyCADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
	}

	public MyCADView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	/**
	 * A failed or throwing initEGL is ignored here: mReady becomes true and the log line reports
	 * true either way.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		debugTool.i(TAG,"surfaceCreated");
		try {
			initEGL();
		} catch (Exception e) {
		}
		debugTool.i(TAG,"initEGL : " + true);
		mReady = true;
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
		debugTool.i(TAG,"surfaceDestroyed");
		destroyEGL();
		debugTool.i(TAG,"surfaceDestroyed1");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
		debugTool.i(TAG,"surfaceChanged");
	}

	/**
	 * Each step checks its result; on failure it tears down whatever exists and returns false.
	 */
	private boolean initEGL() {
		debugTool.i(TAG,"initEGL");
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (EGL10.EGL_NO_DISPLAY == eglDisplay) {
			debugTool.i(TAG,"eglGetDisplay() failed");
			destroyEGL();
			return false;
		}
		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version)) {
			debugTool.i(TAG,"eglInitialize() failed");
			destroyEGL();
			return false;
		}
		debugTool.i(TAG,"EGL version = " + version[0] + "." + version[1]);

		// Asks for a window surface with 8-bit red, green and blue and a 16-bit depth buffer; only
		// the first matching config is used.
		int[] configAttributes = { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_RED_SIZE,
				8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		EGLConfig[] eglConfigs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!egl.eglChooseConfig(eglDisplay, configAttributes,
				eglConfigs, eglConfigs.length, numConfigs)
				|| numConfigs[0] <= 0) {
			debugTool.i(TAG,"eglChooseConfig() failed");
			destroyEGL();
			return false;
		}
		EGLConfig eglConfig = eglConfigs[0];
		eglContext = egl.eglCreateContext(eglDisplay,
				eglConfig, EGL10.EGL_NO_CONTEXT, null);
		if (EGL10.EGL_NO_CONTEXT == eglContext) {
			debugTool.i(TAG,"eglCreateContext() failed");
			destroyEGL();
			return false;
		}
		eglSurface = egl.eglCreateWindowSurface(eglDisplay,
				eglConfig, getHolder(), null);
		if (EGL10.EGL_NO_SURFACE == eglSurface) {
			debugTool.i(TAG,"eglCreateWindowSurface() failed");
			destroyEGL();
			return false;
		}

		debugTool.i(TAG,"initEGL2");
		return true;
	}

	/**
	 * Unbinds the context before destroying it and the surface, and nulls the fields so a second
	 * call does nothing.
	 */
	private void destroyEGL() {
		debugTool.i(TAG,"destroyEGL");
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext(eglDisplay, eglContext);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglDisplay = null;
			eglSurface = null;
			eglContext = null;
			egl = null;
		}
		debugTool.i(TAG,"destroyEGL1");
	}

	public void destroyDrawingCache() {
		super.destroyDrawingCache();
		debugTool.i(TAG,"destroyDrawingCache");
	}

	/**
	 * Drops the shared pixel buffer and the matrix and recycles the bitmap; m_Matrix is null
	 * afterwards.
	 */
	public void releaseAll() {
		debugTool.i(TAG,"releaseAll");
		JNIMethodCall.drawbuffer = null;
		m_Matrix = null;
		if (m_Bitmap != null && !m_Bitmap.isRecycled()) {
			debugTool.i(TAG,"itmap Recycled start");
			m_Bitmap.recycle();
			m_Bitmap = null;
			debugTool.i(TAG,"Bitmap Recycled stop");
		}
		debugTool.i(TAG,"releaseAll1");
	}

}
