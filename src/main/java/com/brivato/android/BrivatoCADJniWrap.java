/*
 * Each public method wraps one JNIMethodCall operation in the same way. It builds a fresh
 * BrivatoJniHandleWrap on m_LoopThread's Looper, packs the arguments into a Message, and passes
 * that Message to jnisendMessage; the handler's handleMessageWrap unpacks the arguments and makes
 * the native call. Small ints travel in arg1/arg2, and 64-bit handles are split across arg1/arg2.
 * Strings, floats, longs and longer argument lists go in a Bundle under keys "1" to "5", while
 * plain Objects and Runnables go through the shared mMap. Results come back through four shared
 * fields, one per return type: the handler writes the field and the calling method reads it right
 * after jnisendMessage returns, so every value read back is whatever the most recent handler
 * stored in that field.
 */
package com.brivato.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.debugTools.debugTool;
import com.rensabex.JNIMethodCall;

import java.util.HashMap;
import java.util.Map;

// Forwards every JNI call to a handler bound to the loop thread's own Looper instead of the main looper.
public class BrivatoCADJniWrap {

    /**
     * Every log line in the class uses this tag, and each forwarding method logs its own name with
     * suffix 1 before building the handler and suffix 2 after sending, so a missing "2" in the log
     * locates a call that never returned from jnisendMessage.
     */
    private static String TAG = "BrivatoCADJniWrap";

    /**
     * Shared result slots, one per return type. A handler stores the native result here and the
     * enclosing method returns the slot after jnisendMessage, so all methods of one return type
     * overwrite the same field; for example, isNewDoc, OnClickCommand and OnTouchMessage all go
     * through jni_bool_return.
     */
    private String jni_string_return;
    private int jni_int_return;
    private boolean jni_bool_return;
    private long jni_long_return;

    private Context mContext = null;
    /**
     * Supplies the Looper that every handler in this class is bound to, and also resizes the
     * drawing surface in FireViewSizeChanged before the native size change runs.
     */
    protected BrivatoCadJniLoopWrap m_LoopThread;
    private int jnilock;
    /**
     * Target of most handler calls; hasCommandExecutingNow, OnTimer and SetMcFontPath instead call
     * JNIMethodCall members through the class name, so those three do not use this instance.
     */
    public JNIMethodCall m_JNIMethodCall;

    /**
     * Carries arguments that are plain Objects or Runnables, which arg1/arg2 and the Bundle calls
     * used here cannot hold. Keys are "1" to "5" in parameter order, and packageCall,
     * WillLoadDocument and Draw2Device each clear it before refilling it.
     */
    private Map<String, Object> mMap = null;



    /**
     * The int, boolean and long slots start at 0, false and 0, while jni_string_return keeps
     * Java's default null. A string getter therefore returns null until a handler has stored a
     * string.
     */
    public BrivatoCADJniWrap( Context icontext, BrivatoCadJniLoopWrap iLoopThread, JNIMethodCall iJniMethodCall ){
        debugTool.i( TAG, "CADJniWrap1" );
        jni_int_return = 0;
        jni_bool_return = false;
        jni_long_return = 0;

        mContext = icontext;
        m_LoopThread = iLoopThread;
        jnilock = 0;
        m_JNIMethodCall = iJniMethodCall;
        // The map is created once here, so the methods that clear and fill it never see a null
        // map.
        mMap = new HashMap<String, Object>();

        debugTool.i( TAG, "CADJniWrap2" );
    }



    /**
     * Runs an arbitrary Runnable through the loop thread's handler. The Runnable is passed in mMap
     * under key "1", not inside the Message.
     */
    public void packageCall(Runnable iRun){
        try {
            debugTool.i( TAG, "packageCall1" );
            BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
                @Override
                public void handleMessageWrap(Message msg) {

                    // The entry is looked up when the message is handled, not when it is sent, so
                    // the handler runs whatever sits under key "1" at that moment and does nothing
                    // if the key is absent.
                    if (mMap.get("1") != null) {
                        Runnable mRunable = (Runnable) mMap.get("1");
                        mRunable.run();
                    }
                }
            };

            myHandler.obtainMessage();

            // Clearing first drops keys "2" to "5" left by WillLoadDocument, so only the Runnable
            // remains in the map.
            mMap.clear();
            mMap.put("1", iRun);

            myHandler.jnisendMessage( myHandler.obtainMessage() );

            debugTool.i( TAG, "packageCall2" );
        }catch ( Exception e ){
            e.printStackTrace();
        }
    }




    /**
     * The handler body is empty, so this call only sends one message through the loop thread's
     * handler and carries no arguments or result.
     */
    public void InitAndoidApplication(){
        debugTool.i( TAG, "InitAndoidApplication1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "InitAndoidApplication2" );
    }



 /**
  * No-argument getter pattern used throughout the class. The handler stores the native int in
  * jni_int_return and the method returns that field once jnisendMessage returns. The value is this
  * call's result only if the handler has already run by then; otherwise it is the last int stored
  * by any method.
  */
 public int InitS1_c(){
        debugTool.i( TAG, "InitS1_c1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.InitS1_c();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "InitS1_c2" );
        return jni_int_return;
    }



 /**
  * Reads through the shared jni_bool_return slot, which many other methods of this class also
  * overwrite.
  */
 public boolean isNewDoc(){
        debugTool.i( TAG, "isNewDoc1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.isNewDoc();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );
        debugTool.i( TAG, "isNewDoc2" );
        return jni_bool_return;
    }



 /**
  * The path rides in the Bundle under key "1" and the handler reads it back with getString("1"). A
  * null path is delivered to SetFileName as null.
  */
 public void SetFileName(String iPath){
        debugTool.i( TAG, "SetFileName1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetFileName( msg.getData().getString("1") );
            }
        };

        Message _msg = myHandler.obtainMessage();
        Bundle data1 = new Bundle();
        data1.putString( "1", iPath );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetFileName2" );
    }



 /**
  * Returns the shared string slot, which is null before any string-returning handler has run.
  */
 public String GetFileName(){
        debugTool.i( TAG, "GetFileName1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_string_return = m_JNIMethodCall.GetFileName();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "GetFileName2" );

        return jni_string_return;
    }



 /**
  * Same int-slot pattern as InitS1_c, sharing jni_int_return with it and with OnLayout,
  * LoadOcfFile and the other int getters.
  */
 public  int isAppExist( ){
        debugTool.i( TAG, "isAppExist1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.isAppExist();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "isAppExist2" );

        return jni_int_return;
    }



 /**
  * No arguments and no result: the handler makes the native call and nothing is read back
  * afterwards.
  */
 public void ZoomExtend(){
        debugTool.i( TAG, "ZoomExtend1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.ZoomExtend();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "ZoomExtend2" );
    }



 /**
  * A single int fits in Message.arg1, so no Bundle is needed. The handler passes arg1 straight to
  * SetBgColor.
  */
 public void SetBgColor( int icolor ){
        debugTool.i( TAG, "SetBgColor1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetBgColor( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = icolor;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetBgColor2" );
    }



 /**
  * Uses the long slot, which it shares with getCurrentColor and WillLoadDocument.
  */
 public long GetBackColor(){
        debugTool.i( TAG, "GetBackColor1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_long_return = m_JNIMethodCall.GetBackColor();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "GetBackColor2" );

        return jni_long_return;
    }




 /**
  * The count travels in arg1, following the same single-int pattern as SetBgColor.
  */
 public void SetSsCount( int icount ){
        debugTool.i( TAG, "SetSsCount1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetSsCount(msg.arg1);
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = icount;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetSsCount2" );
    }



 /**
  * The size travels in arg1 and is passed unchanged to the native call.
  */
 public void SetMagSize( int isize ){
        debugTool.i( TAG, "SetMagSize1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetMagSize( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = isize;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetMagSize2" );
    }




 /**
  * The value travels in arg1 and is passed unchanged to SetMagPos.
  */
 public void SetMagPos( int imag ){
        debugTool.i( TAG, "SetMagPos1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetMagPos( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = imag;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetMagPos2" );
    }




 /**
  * Three ints exceed Message's two int fields, so icx and iwh go in arg1/arg2 and icy goes in the
  * Bundle under "cy".
  */
 public void FireViewSizeChanged( int icx, int iwh, int icy ){
        debugTool.i( TAG, "FireViewSizeChanged1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {

                // The surface is resized before the native call is told the new size, using arg2
                // (iwh) and cy. For example, icx=0, iwh=1080 and icy=1920 gives
                // resize_surface(1080, 1920) followed by FireViewSizeChanged(0, 1080, 1920).
                m_LoopThread.resize_surface( msg.arg2, msg.getData().getInt("cy") );

                m_JNIMethodCall.FireViewSizeChanged(msg.arg1, msg.arg2 , msg.getData().getInt("cy"));
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = icx;
        _msg.arg2 = iwh;

        Bundle data1 = new Bundle();
        data1.putInt("cy", icy );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "FireViewSizeChanged2" );
    }



 /**
  * The command id travels in arg1, and the boolean result comes back through the shared
  * jni_bool_return slot.
  */
 public boolean OnClickCommand( int iid ) {
        debugTool.i( TAG, "OnClickCommand1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.OnClickCommand( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = iid;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnClickCommand2" );
        return jni_bool_return;
    }



 /**
  * The command string goes under key "1". The handler logs both the command and the native result
  * from the loop thread before the caller reads the result.
  */
 public boolean OnExecuteCommand( String icmd ) {
        debugTool.i( TAG, "OnExecuteCommand1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.OnExecuteCommand(msg.getData().getString("1"));
                debugTool.i( TAG, "LAI LE:" + msg.getData().getString("1") + "," + jni_bool_return );
            }
        };

        Message _msg = myHandler.obtainMessage();
        Bundle data1 = new Bundle();
        data1.putString( "1", icmd );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnExecuteCommand2" );
        return jni_bool_return;
    }



 /**
  * The colour travels in arg1, and the native boolean result is returned through jni_bool_return.
  */
 public boolean onSetColor(int icolor) {
        debugTool.i( TAG, "onSetColor1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.onSetColor( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = icolor;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "onSetColor2" );
        return jni_bool_return;
    }



 /**
  * Returns the shared long slot, which GetBackColor and WillLoadDocument also write.
  */
 public long getCurrentColor() {
        debugTool.i( TAG, "getCurrentColor1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_long_return = m_JNIMethodCall.getCurrentColor();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "getCurrentColor2" );
        return jni_long_return;
    }



 /**
  * The text goes in the Bundle under "1" and is read back with getString("1").
  */
 public boolean onText(String icmd) {
        debugTool.i( TAG, "onText1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.onText(msg.getData().getString("1"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putString( "1", icmd );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "onText2" );
        return jni_bool_return;
    }



 /**
  * The five arguments are stored under keys "1" to "5" in parameter order. Each key must be read
  * with the same type it was written with, because Bundle.getInt returns 0 and getString returns
  * null for a missing key.
  */
 public boolean onLayer(String fontPath, int icmd, int imag, int image, int isup) {
        debugTool.i( TAG, "onLayer1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.onLayer(msg.getData().getString("1"), msg.getData().getInt("2"), msg.getData().getInt("3"), msg.getData().getInt("4"), msg.getData().getInt("5") );
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putString("1", fontPath );
        data1.putInt("2", icmd );
        data1.putInt("3", imag );
        data1.putInt("4", image );
        data1.putInt("5", isup );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "onLayer2" );
        return jni_bool_return;
    }



 /**
  * The key order here is int under "1" and string under "2", the reverse of onLayer. The handler
  * mirrors this order exactly.
  */
 public boolean onPanelInput(int icmd, String fontPath) {
        debugTool.i( TAG, "onPanelInput1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.onPanelInput(msg.getData().getInt("1"), msg.getData().getString("2"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putInt("1", icmd );
        data1.putString( "2", fontPath );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "onPanelInput2" );
        return jni_bool_return;
    }



 /**
  * The flag travels in arg1, and the native int result is returned through jni_int_return.
  */
 public int OnLayout( int isCenter ){
        debugTool.i( TAG, "OnLayout1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.OnLayout( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = isCenter;
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnLayout2" );
        return jni_int_return;
    }



 /**
  * Same pattern as OnClickCommand, but without the before/after log lines, so this call leaves no
  * trace in the log.
  */
 public boolean OnClickCommandKeyWord( int iid ){
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.OnClickCommandKeyWord( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = iid;
        myHandler.jnisendMessage( _msg );

        return jni_bool_return;
    }




 /**
  * Four ints exceed arg1/arg2, so action, x, y and the last value all go in the Bundle under keys
  * "1" to "4".
  */
 public boolean OnTouchMessage(int iact, int ix, int iy, int iclk) {
        debugTool.i( TAG, "OnTouchMessage1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {

                jni_bool_return = m_JNIMethodCall.OnTouchMessage(msg.getData().getInt("1"), msg.getData().getInt("2"), msg.getData().getInt("3"), msg.getData().getInt("4"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putInt("1", iact );
        data1.putInt("2", ix );
        data1.putInt("3", iy );
        data1.putInt("4", iclk );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnTouchMessage2" );
        return jni_bool_return;
    }



 /**
  * Five ints are carried in the Bundle under "1" to "5", and the handler passes them in that same
  * order.
  */
 public boolean OnTouch2Message(int iact, int ix, int iy, int in, int iclk ) {
        debugTool.i( TAG, "OnTouch2Message1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.OnTouch2Message(msg.getData().getInt("1"), msg.getData().getInt("2"), msg.getData().getInt("3"),
                        msg.getData().getInt("4"),  msg.getData().getInt("5"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putInt("1", iact );
        data1.putInt("2", ix );
        data1.putInt("3", iy );
        data1.putInt("4", in );
        data1.putInt("5", iclk );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnTouch2Message2" );
        return jni_bool_return;
    }



 /**
  * The float is stored with putFloat and read back with getFloat under "3"; reading it with getInt
  * would yield 0.
  */
 public boolean OnTouchZoomMessage( int ikey, int in, float ifloat) {
        debugTool.i( TAG, "OnTouchZoomMessage1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.OnTouchZoomMessage(msg.getData().getInt("1"), msg.getData().getInt("2"), msg.getData().getFloat("3"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putInt("1", ikey );
        data1.putInt("2", in );
        data1.putFloat("3", ifloat );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "OnTouchZoomMessage2" );
        return jni_bool_return;
    }



 /**
  * The path goes in under "1", and the native string result comes back through the shared
  * jni_string_return.
  */
 public String PreReadThumbnailPic(String ipath) {
        debugTool.i( TAG, "PreReadThumbnailPic1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_string_return = m_JNIMethodCall.PreReadThumbnailPic(msg.getData().getString("1"));
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putString("1", ipath );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "PreReadThumbnailPic2" );
        return jni_string_return;
    }




 /**
  * No arguments and no result, so the trailing return has no effect on what the caller gets.
  */
 public void FullView() {
        debugTool.i( TAG, "FullView1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.FullView();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "FullView2" );
        return;
    }



 /**
  * Same int-slot pattern as InitS1_c.
  */
 public int IsDrawImmediately() {
        debugTool.i( TAG, "IsDrawImmediately1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.IsDrawImmediately();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "IsDrawImmediately2" );
        return jni_int_return;
    }



 /**
  * The five arguments are plain Objects, so they travel in mMap under keys "1" to "5" rather than
  * in the Message.
  */
 public long WillLoadDocument( Object iviewhandle, Object iviewscale, Object ifile, Object iaddr, Object iparam ) {
        debugTool.i( TAG, "WillLoadDocument1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                // The map is read when the message is handled, so the five entries must still be
                // in place at that point. Any later packageCall, WillLoadDocument or Draw2Device
                // clears and refills the map.
                jni_long_return = m_JNIMethodCall.WillLoadDocument( mMap.get("1"), mMap.get("2"), mMap.get("3"), mMap.get("4"), mMap.get("5") );
            }
        };

        Message _msg = myHandler.obtainMessage();
        // The map is filled before jnisendMessage, which is the order the handler needs; only the
        // Message object is obtained earlier.
        mMap.clear();
        mMap.put( "1", iviewhandle );
        mMap.put( "2", iviewscale );
        mMap.put( "3", ifile );
        mMap.put( "4", iaddr );
        mMap.put( "5", iparam );
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "WillLoadDocument2" );
        return jni_long_return;
    }



 /**
  * The 64-bit value fits in the Bundle through putLong/getLong, so it is not split across
  * arg1/arg2 the way CloseDocumented splits its handle.
  */
 public int LoadOcfFile( long ilong, String ipath, int ix, int iy ){
        debugTool.i( TAG, "LoadOcfFile1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.LoadOcfFile( msg.getData().getLong("1"), msg.getData().getString("2"), msg.getData().getInt("3"), msg.getData().getInt("4") );
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putLong( "1", ilong );
        data1.putString( "2", ipath );
        data1.putInt( "3", ix );
        data1.putInt( "4", iy );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "LoadOcfFile2" );

        return jni_int_return;
    }



 /**
  * The 64-bit handle is split so it can ride in the two int fields arg1 and arg2.
  */
 public int CloseDocumented( long ilong ){
        debugTool.i( TAG, "CloseDocumented1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {

                // Rebuild the 64-bit handle from its high (arg1) and low (arg2) halves
                long a3 = ((long)msg.arg1) << 32;
                // Masking after widening stops the sign of a negative low half from spreading into
                // the high bits. For example, arg1=1 and arg2=-2147483648 give 0x100000000 |
                // 0x80000000 = 0x180000000, whereas an unmasked arg2 would sign-extend to
                // 0xFFFFFFFF80000000 and wipe out the high half.
                long a4 = a3 | (msg.arg2 & 0xFFFFFFFFL);

                jni_int_return = m_JNIMethodCall.CloseDocumented( a4 );
            }
        };

        Message _msg = myHandler.obtainMessage();

        // The shift puts the high 32 bits in arg1, and the int cast keeps the low 32 bits in arg2.
        // For ilong=0x0000000180000000, arg1 becomes 1 and arg2 becomes -2147483648.
        _msg.arg1 = (int)(ilong >> 32);
        _msg.arg2 = (int)(ilong & 0xFFFFFFFF);
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "CloseDocumented2" );

        return jni_int_return;
    }



 /**
  * The path and version travel in the Bundle under "1" and "2", and the native int result comes
  * back through jni_int_return.
  */
 public int JavaSaveDocument( String ipath, int iver ){
        debugTool.i( TAG, "JavaSaveDocument1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = m_JNIMethodCall.JavaSaveDocument( msg.getData().getString("1"), msg.getData().getInt("2") );
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putString( "1", ipath );
        data1.putInt( "2", iver );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "JavaSaveDocument2" );

        return jni_int_return;
    }

     //test java function is call
     public int JavaTest(int ix, int iy, int iz){
         return 0;
     }




 /**
  * The object is passed through mMap under key "1", because a Message's int fields and the Bundle
  * calls used here cannot hold an arbitrary Object.
  */
 public boolean Draw2Device( Object iObject ){
        debugTool.i( TAG, "Draw2Device1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.Draw2Device( mMap.get( "1" ) );
            }
        };

        Message _msg = myHandler.obtainMessage();
        // Clearing removes any keys left by WillLoadDocument, so only this object remains in the
        // map when the handler reads it.
        mMap.clear();
        mMap.put( "1", iObject );
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "Draw2Device2" );

        return jni_bool_return;
    }



 /**
  * No-argument boolean getter sharing jni_bool_return with every other boolean method in the
  * class.
  */
 public boolean isUpdate(){
        debugTool.i( TAG, "isUpdate1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.isUpdate();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "isUpdate2" );

        return jni_bool_return;
    }




 /**
  * Calls through the JNIMethodCall class rather than m_JNIMethodCall, so a static member is
  * invoked, but still on the loop thread's handler.
  */
 public boolean hasCommandExecutingNow() {
        debugTool.i( TAG, "hasCommandExecutingNow1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = JNIMethodCall.hasCommandExecutingNow();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "hasCommandExecutingNow2" );

        return jni_bool_return;
    }




 /**
  * The timer id travels in arg1 and is passed to the static JNIMethodCall.OnTimer. Nothing is read
  * back.
  */
 public void OnTimer( int iTimeID ) {
        debugTool.i( TAG, "OnTimer1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                JNIMethodCall.OnTimer( msg.arg1 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = iTimeID;
        myHandler.jnisendMessage( _msg );

        debugTool.i(TAG, "OnTimer2");
    }




 /**
  * Same boolean-slot pattern as isUpdate.
  */
 public boolean is3DDwg() {
        debugTool.i( TAG, "is3DDwg1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_bool_return = m_JNIMethodCall.is3DDwg();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "is3DDwg2" );

        return jni_bool_return;
    }




 /**
  * The text goes in the Bundle under "1" and reaches exeLisp unchanged. Nothing is read back.
  */
 public void exeLisp( String lisp ){
        debugTool.i( TAG, "exeLisp1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.exeLisp( msg.getData().getString("1") );
            }
        };

        Message _msg = myHandler.obtainMessage();
        Bundle data1 = new Bundle();
        data1.putString( "1", lisp );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i(TAG, "exeLisp2");
    }



 /**
  * Uses the same high/low split of the handle as CloseDocumented. Here arg2 is widened before
  * masking, which produces the same value; for arg1=0 and arg2=-1 it gives 0x00000000FFFFFFFF.
  */
 public String getProgressStatus( long iHandle ){
        debugTool.i( TAG, "getProgressStatus1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                long a1 = ((long)msg.arg1) << 32;
                long a2 = a1 | ((long)msg.arg2 & 0xFFFFFFFFL);
                jni_string_return = m_JNIMethodCall.getProgressStatus( a2 );
            }
        };

        Message _msg = myHandler.obtainMessage();

        _msg.arg1 = (int)(iHandle >> 32);
        _msg.arg2 = (int)(iHandle & 0xFFFFFFFF);
        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "getProgressStatus2" );

        return jni_string_return;
    }



 /**
  * The handle is split into arg1/arg2 and rebuilt in the handler exactly as in getProgressStatus.
  * Nothing is returned to the caller.
  */
 public void OnMeterCancel( long iHandle ) {
        debugTool.i( TAG, "OnMeterCancel1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                long a1 = ((long)msg.arg1) << 32;
                long a2 = a1 | ((long)msg.arg2 & 0xFFFFFFFFL);
                m_JNIMethodCall.OnMeterCancel( a2 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = (int)(iHandle >> 32);
        _msg.arg2 = (int)(iHandle & 0xFFFFFFFF);
        myHandler.jnisendMessage( _msg );

        debugTool.i(TAG, "OnMeterCancel2");
    }




 /**
  * No arguments and no result; the handler only forwards LoopCanEnd on the loop thread.
  */
 public void LoopCanEnd() {
        debugTool.i( TAG, "LoopCanEnd1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.LoopCanEnd();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "LoopCanEnd2" );
    }




 /**
  * The boolean is encoded as 1 or 0 in arg1 and decoded with arg1 != 0, so only 0 maps back to
  * false.
  */
 public void SetEditable( boolean ifile ) {
        debugTool.i( TAG, "SetEditable1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                m_JNIMethodCall.SetEditable( msg.arg1 != 0 );
            }
        };

        Message _msg = myHandler.obtainMessage();
        _msg.arg1 = ifile ? 1 : 0;
        myHandler.jnisendMessage(_msg);

        debugTool.i( TAG, "SetEditable2" );
    }




 /**
  * Forwards to getCompiledTime and returns the shared string slot, null until some string handler
  * has run.
  */
 public String GetCompiledTime(){
        debugTool.i( TAG, "GetCompiledTime1" );
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_string_return = m_JNIMethodCall.getCompiledTime();
            }
        };

        myHandler.jnisendMessage( myHandler.obtainMessage() );

        debugTool.i( TAG, "GetCompiledTime2" );
        return jni_string_return;
    }



 /**
  * The font path goes under "1" and is handed to the static JNIMethodCall.setFontPath. The native
  * int result is returned through jni_int_return.
  */
 public int SetMcFontPath( String ifile ) {
        // The log tags here read SetFontPath rather than the method name, so search for that text
        // when tracing this call in logs.
        debugTool.i(TAG, "SetFontPath1");
        BrivatoJniHandleWrap myHandler = new BrivatoJniHandleWrap( m_LoopThread.getLooper() ) {
            @Override
            public void handleMessageWrap(Message msg) {
                jni_int_return = JNIMethodCall.setFontPath( msg.getData().getString("1") );
            }
        };

        Message _msg = myHandler.obtainMessage();

        Bundle data1 = new Bundle();
        data1.putString("1", ifile );
        _msg.setData(data1);

        myHandler.jnisendMessage( _msg );

        debugTool.i( TAG, "SetFontPath2" );
        return jni_int_return;
    }


}
