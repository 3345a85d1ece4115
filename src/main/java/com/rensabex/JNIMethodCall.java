/*
 * Bridges a native CAD engine and the Android UI: the constructor starts the native side, and the
 * engine then calls the public methods here to draw, to fill the command bar, layout list and
 * layer list, to report progress and to ask for text input. Drawing callbacks share one static
 * ARGB int buffer, drawbuffer, which CreateDeviceContext sizes and every draw method copies into a
 * temporary Bitmap and back. UI work is posted to Handlers on the main looper, so views change on
 * the main thread whichever thread made the callback. Several calls must come in order: a count
 * setter, then value setters, then a show call for keywords, layouts and layers; newImageInfo
 * before DrawImage; newClipImageInfo and setPolygonPnt before DrawClipImage2; InitView before
 * RunModelLoop. Progress runs as a 200 ms timer that polls the engine for XML, parses it into
 * envelopes and updates digit images until a non-"meter" status ends the loop.
 */
package com.rensabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.debugTools.debugTool;
import com.enumcmd.cn.McEditType;
import com.enumcmd.cn.OCS_CMD;
import com.enumcmd.cn.OCS_IMAGETYPE;
import com.enumcmd.cn.OCS_RESTULT;
import com.brivato.android.BrivatoCadFilesActivity;
import com.brivato.android.BrivatoCadJniLoopWrap;
import com.brivato.android.BrivatoMResource;
import com.brivato.android.BrivatoSDK;
import com.brivato.widget.BrivatoRoundProgressView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static fields such as mContext, drawbuffer and isBackPerform are shared by every instance, so a
 * second instance changes what the first one reads.
 */
public class JNIMethodCall {

	/**
	 * Token strings for render modes and named view directions, each wrapped in $$ on both sides;
	 * this class only declares them.
	 */
	public static final String MC_RENDER_2DOptimized = "$$2DOPTIMIZED$$";
	public static final String MC_RENDER_3dWireframe = "$$3DWIREFRAME$$";
	public static final String MC_RENDER_GouraudShaded = "$$GOURAUDSHADED$$";
	public static final String MC_RENDER_GouraudShadedWithWireframe = "$$GOURAUDSHADEDWITHWIREFRAME$$";
	public static final String MC_RENDER_HIDE = "$$HIDE$$";
	public static final String MC_VIEWCMD_BACK_VIEW = "$$BACKVIEW$$";
	public static final String MC_VIEWCMD_DOWN_VIEW = "$$DOWNVIEW$$";
	public static final String MC_VIEWCMD_EN_VIEW = "$$ENVIEW$$";
	public static final String MC_VIEWCMD_ES_VIEW = "$$ESVIEW$$";
	public static final String MC_VIEWCMD_FRONT_VIEW = "$$FRONTVIEW$$";
	public static final String MC_VIEWCMD_LEFT_VIEW = "$$LEFTVIEW$$";
	public static final String MC_VIEWCMD_RIGHT_VIEW = "$$RIGHTVIEW$$";
	public static final String MC_VIEWCMD_UP_VIEW = "$$UPVIEW$$";
	public static final String MC_VIEWCMD_WN_VIEW = "$$WNVIEW$$";
	public static final String MC_VIEWCMD_WS_VIEW = "$$WSVIEW$$";

	/**
	 * Started by showProgressBar and cancelled and set to null by hideProgressBar.
	 */
	private Timer progressTimer;
	/**
	 * Holds the last value passed to setEntColor.
	 */
	private int textColor;
	/**
	 * Bold sans typeface, created lazily by GetTextWidth and rebuilt on every DrawMCText call.
	 */
	private Typeface font;
	/**
	 * Static, so each new instance replaces the context that all instances use for resources and
	 * the SDK singleton.
	 */
	private static Context mContext;
	/**
	 * Engine handle stored by InitView and passed to getProgressStatus and OnMeterCancel.
	 */
	public long mHandle;
	public static boolean bRedraw;
	/**
	 * Set by CreateDeviceContext; every draw method treats drawbuffer as height rows of width
	 * pixels, with a stride of width.
	 */
	public int width;
	public int height;
	/**
	 * Row-major ARGB pixels; index y*width+x holds pixel (x, y). It is reallocated only when w*h
	 * changes.
	 */
	public static int[] drawbuffer;
	public static int x1;
	public static int x2;
	public static int y1;
	public static int y2;
	/**
	 * Filled by newImageInfo, read by DrawImage and set back to null by releaseImageInfo.
	 */
	public ImageInfo myimageInfo= null;//这里注意，ImageInfo类要放在我们自己工程中，而Jni中保持一个一样的类结构
	/**
	 * Filled by newClipImageInfo, given polygon points by setPolygonPnt and drawn by
	 * DrawClipImage2.
	 */
	public ImageClipParam myClipParaminfo= null;
	/**
	 * Holds at most one Timer per key, because setTimmer cancels any timer it replaces.
	 */
	private Map<Integer, Timer> mtimerMap = new HashMap<Integer, Timer>();//Timer列表，因为业务中可能有多个Timer

	//进度数字图片ID列表
	private int mImages[];

	//命令条相关参数
	private int mapCmdKeyCount = 0;//命令条数量
	/**
	 * Keyed by keyword text, so two keywords with the same text keep only the later user data;
	 * mapCmdKeyCount only bounds the index accepted by setKWValue.
	 */
	private Map<String, Integer> mapCmdKey = new HashMap<String, Integer>();//key：命令名称，value：命令值

	//布局条相关参数
	private int layoutCount = 0;//布局个数
	/**
	 * Maps each layout index to its name; the list below holds the same entries in call order for
	 * the SimpleAdapter.
	 */
	private Map<Integer, String> mapLayoutKey = new HashMap<Integer, String>();//key：布局索引，value：布局名称
	/**
	 * Each entry holds "cmdKey" (layout index) and "cmdValue" (layout name); list position follows
	 * the order of setSelectLayoutValue calls, not the index value.
	 */
	private List<Map<String,Object>> listLayoutKey = new ArrayList<Map<String,Object>>();//key:索引，value：布局显示名称

	//图层相关参数
	private int layerCount = 0;//图层个数
	/**
	 * Layer rows in the order setLayerValue accepted them; the layer adapter holds this same list
	 * object.
	 */
	private List<LayerModel> m_ListLayerData = new ArrayList<LayerModel>();

	//提示框相关参数
	private Map<String, String> mapTipsMessage = new HashMap<String, String>();  //提示内容
	/**
	 * Row last checked in the layout list; set when the bar is shown and again on each click.
	 */
	private int tempItemflag = 0; //记录临时点击的选项
	private boolean boolCancel = false;
	/**
	 * The progress widgets from here to the dialog are references taken from the activity by
	 * InitView; they stay null until it runs.
	 */
	private View layoutProgressBar = null;
	private BrivatoRoundProgressView mRoundProgressBar = null;
	private ImageView mainPromptProgressLeft = null, mainPromptProgressRight = null;
	private Button progressBarClose = null;
	private Dialog dialog = null;
	/**
	 * Last list parsed from the progress XML, written from the timer thread and cleared when the
	 * progress dialog is dismissed.
	 */
	private List<Envelope> envelopes = null;

	/**
	 * RunModelLoop runs this wrapper's UI loop.
	 */
	private BrivatoCadJniLoopWrap mJniLoop;

	public JNIMethodCall(Context context,BrivatoCadJniLoopWrap jniLoop, int[] argb) {
		mContext = context;
		mJniLoop = jniLoop;
		// Native setup gets the context and colour array first, because InitS1_c and the callbacks
		// after it rely on it.
		InitAndoidApplication(context, argb);
		int result = InitS1_c();
		// Any result other than OCS_OK's ordinal ends the whole process with exit code -1, so a
		// failed native start never yields an instance.
		if(result!=OCS_RESTULT.OCS_OK.ordinal()){
			System.exit(-1);
		}
		// initMap needs mContext, which is set above.
		initMap();
		mImages = new int[]{
		BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_0")             
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_1")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_2")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_3")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_4")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_5")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_6")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_7")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_8")
		, BrivatoMResource.getIdByName(mContext, "R.drawable.cadviewscreen_count_9")
	};
	}

	/**
	 * Fills mapTipsMessage from prompt text to strings tipmessage_1 to tipmessage_37. A HashMap
	 * keeps one value per key, so a repeated key keeps its last put: "单击或拖动以指定下一点" is put with 10,
	 * 14, 18 and 22 and ends with tipmessage_22, "单击以指定第一点" ends with 21, and "输入文字的内容" ends with
	 * 37.
	 */
	public void initMap(){
		//提示框信息
		mapTipsMessage.put("对象自交!",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_1")));
		mapTipsMessage.put("直线",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_2")));
		mapTipsMessage.put("弧",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_3")));
		mapTipsMessage.put("测长度",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_4")));
		mapTipsMessage.put("测面积",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_5")));
		mapTipsMessage.put("单击以指定闭合多段线的起点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_6")));
		mapTipsMessage.put("单击或拖动以指定下一点 (绘制线)",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_7")));
		mapTipsMessage.put("单击或拖动以指定下一点 (绘制弧)",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_8")));
		mapTipsMessage.put("单击或拖动以指定第一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_9")));
		mapTipsMessage.put("单击或拖动以指定下一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_10")));
		mapTipsMessage.put("按下手指以指定云线的起点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_11")));
		mapTipsMessage.put("拖动以获取云线的各个顶点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_12")));
		mapTipsMessage.put("开始绘制多段线，单击或者拖动以指定多段线的起点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_13")));
		mapTipsMessage.put("单击或拖动以指定下一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_14")));
		mapTipsMessage.put("单击或拖动指定矩形的第一个角点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_15")));
		mapTipsMessage.put("单击或拖动以指定与起始顶点相对的顶点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_16")));
		mapTipsMessage.put("单击以指定第一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_17")));
		mapTipsMessage.put("单击或拖动以指定下一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_18")));
		mapTipsMessage.put("单击以指定文字的左下角点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_19")));
		mapTipsMessage.put("输入文字的内容",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_20")));
		mapTipsMessage.put("单击以指定第一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_21")));
		mapTipsMessage.put("单击或拖动以指定下一点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_22")));
		mapTipsMessage.put("单击以指定中心点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_23")));
		mapTipsMessage.put("单击或拖动以指定起始点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_24")));
		mapTipsMessage.put("单击或拖动以指定终止点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_25")));
		mapTipsMessage.put("单击或拖动以指定半径",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_26")));
		mapTipsMessage.put("拖动以绘制手绘线",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_27")));
		mapTipsMessage.put("拖动以绘制选择区域",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_28")));
		mapTipsMessage.put("单击以选择指引线起点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_29")));
		mapTipsMessage.put("单击或拖动以选择指引线终点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_30")));
		mapTipsMessage.put("单击以指定基点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_31")));
		mapTipsMessage.put("单击或拖动以指定第二点",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_32")));
		mapTipsMessage.put("单击或拖动以指定旋转角度",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_33")));
		mapTipsMessage.put("单击或拖动以指定比例因子",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_34")));
		mapTipsMessage.put("结束",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_35")));
		mapTipsMessage.put("闭合",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_36")));
		mapTipsMessage.put("输入文字的内容",mContext.getString(BrivatoMResource.getIdByName(mContext, "R.string.tipmessage_37")));
	}

	    /*获取执行路径*/
	public String GetExecutePath() {
	   // GetExecutePath, GetSysPath, GetWorkPath and GetTempPath all return the SDK's app system
	   // path; only GetFontPath returns a different directory.
	   return BrivatoSDK.getInstance(this.mContext).getAppSystemPath();
	}

	   /*获取系统路径*/
	 public String GetSysPath() {
	   return BrivatoSDK.getInstance(this.mContext).getAppSystemPath();
	 }

	    /*获取字体路径*/
	 public String GetFontPath() {
	   return BrivatoSDK.getInstance(this.mContext).getAppFontsPath();
	 }

	   /*获取工作路径*/
	 public String GetWorkPath() {
	   return BrivatoSDK.getInstance(this.mContext).getAppSystemPath();
	 }

	   /*获取临时目录*/
	 public String GetTempPath() {
	   return BrivatoSDK.getInstance(this.mContext).getAppSystemPath();
	 }

	 /**
	  * Copies the whole buffer onto the given canvas at (0, 0) with a stride of width and hasAlpha
	  * false. It returns true even when no buffer exists yet and nothing is drawn.
	  */
	 public boolean EndPaint(Object canvas){	  
	  Canvas canvas_obj =  (Canvas)canvas;
	  if(drawbuffer != null)
	     canvas_obj.drawBitmap(drawbuffer, 0, width, 0, 0, width, height, false, null);
	  
	  return true;
	 }

	 /**
	  * Asks for a repaint of the CAD view; invalidate then runs on the main thread.
	  */
	 public void NotifyViewNeedRedraw()
	 {
	   // A new main-looper Handler is made for each call; the message carries no data, only the
	   // request to run handleMessage.
	   new Handler(Looper.getMainLooper()){
	    @Override
	    public void handleMessage(android.os.Message msg) {
	     // Nothing happens when the activity or its view is gone by the time the message is
	     // handled.
	     if (BrivatoCadFilesActivity.instance != null && BrivatoCadFilesActivity.instance.m_MyCADView != null) {
	      BrivatoCadFilesActivity.instance.m_MyCADView.invalidate();
	     }
	    }
	   }.sendMessage(android.os.Message.obtain());		 
	 }
	 
	/* 以下函数都是JAVA回调程序的函数 */

	public  boolean BeginPaint(Object target) {
		// No setup is needed before engine painting, so this always reports success.
		return true;
	}

	/* 获取文字的长度  */
	public float GetTextWidth(String text, float textHeight) {
		// Measures with the same bold sans typeface that DrawMCText uses and returns the width of
		// the tight bounding box in pixels, which can differ from the advance width; an empty
		// string gives 0.
		Paint paint = new Paint();
		paint.setTextSize(textHeight);
		if (font == null)
			font = Typeface.create("sans", Typeface.BOLD);
		paint.setTypeface(font);
		
		Rect mRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), mRect);
		return mRect.width();
	}

	/* 绘制文字  */
	public void DrawMCText(float x, float y, String text, double alpha_rad, double textHeight ,int bgrush, int textlevel) {
		// Text goes through a temporary Bitmap: the buffer is copied in, the text is drawn
		// rotated, and the pixels are copied back into drawbuffer.
		Paint paint = new Paint();
		// The height is truncated to an int before use, so 12.7 becomes a 12-pixel text size.
		paint.setTextSize((int)textHeight);
		// Text level 1 always draws in opaque mid-grey; any other level uses the engine's current
		// colour.
		if (1 == textlevel) {
			paint.setColor(0xff7f7f7f);
		} else {
			// The long colour is narrowed to int, so only its low 32 bits count as ARGB.
			long textColor = BrivatoSDK.getInstance(mContext).getJNIMethodCall().getCurrentColor();
			paint.setColor((int)textColor);
		}
		paint.setAntiAlias(true);
		font = Typeface.create("sans", Typeface.BOLD);
		paint.setTypeface(font);
		

		// A full-size copy of the buffer is made on every call, so the cost grows with
		// width*height, not with the text length.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(drawbuffer, 0, width, 0, 0, width, height, false, null);
		canvas.save();

		// Radians become degrees around the anchor point: alpha_rad of π/2 turns the text 90
		// degrees about (x, y).
		canvas.rotate((float) (180 * alpha_rad / Math.PI), x, y);
		canvas.drawText(text, x, y, paint);
		// Restore undoes the rotation, although the canvas is discarded anyway once the pixels are
		// read back.
		canvas.restore();
		// Writing back into drawbuffer is what makes the text visible to EndPaint.
		bmp.getPixels(drawbuffer, 0, width, 0, 0, width, height);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------*/

	/* 图片填充绘制  */  
	public void DrawImage() {
		// With no image set up by newImageInfo there is nothing to draw.
		if (myimageInfo == null) {
			return;
		}

		// 位图和jpg均由BitmapFactory解码
		if (myimageInfo.m_imageFormat != OCS_IMAGETYPE.eBmp.toInt()) {
			int imageFormat = myimageInfo.m_imageFormat;
			OCS_IMAGETYPE.eJPg.toInt();
		}

		// Builds an affine matrix whose columns are U, V and the origin, so a unit point (px, py)
		// maps to (Ux*px + Vx*py + Ox, Uy*px + Vy*py + Oy); only the x and y parts of the 3D
		// values are used.
		Matrix m = new Matrix();

		float[] matrixValues = new float[9];
		matrixValues[0] = (float) myimageInfo.m_imageU.x;
		matrixValues[1] = (float) myimageInfo.m_imageV.x;
		matrixValues[2] = (float) myimageInfo.m_imageOrig.x;
		matrixValues[3] = (float) myimageInfo.m_imageU.y;
		matrixValues[4] = (float) myimageInfo.m_imageV.y;
		matrixValues[5] = (float) myimageInfo.m_imageOrig.y;
		matrixValues[6] = 0;
		matrixValues[7] = 0;
		matrixValues[8] = 1;
		m.setValues(matrixValues);

		debugTool.i("JNIMethodCall DrawImage():", "drawimage bmp size="+String.valueOf(myimageInfo.m_dataSize));

		// Decodes the first m_dataSize bytes of the engine buffer with BitmapFactory; bytes past
		// m_dataSize are ignored.
		Bitmap image = BitmapFactory.decodeByteArray(myimageInfo.imgDrawBufer, 0, myimageInfo.m_dataSize);       

		// As in DrawMCText, the current buffer is copied into a Bitmap so the image is drawn over
		// what is already there.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(drawbuffer, 0, width, 0, 0, width, height, false, null);
		Matrix m2 = new Matrix();
		// Flipping about y = 0.5 maps unit y to 1 - y. Being pre-concatenated, it applies before
		// the U/V matrix, so the image's top-left (0, 0) lands at origin + V and its bottom-left
		// (0, 1) lands at origin.
		m2.setScale(1, -1, 0, (float) 0.5);// 以y=0.5为轴上下翻转
		m.preConcat(m2);

		canvas.setMatrix(m);

		// The whole image is squeezed into the 1×1 unit square, which the matrix then stretches to
		// the U and V vectors; a 640×480 image gets scales of 1/640 and 1/480 before the matrix.
		Rect src = new Rect(0, 0,image.getWidth(),image.getHeight());        
		Rect dest = new Rect(0, 0,1,1);//相对于（0,0）图像缩放为1*1
		canvas.drawBitmap(image, src, dest, null);
		// The result is copied back into drawbuffer for EndPaint.
		bmp.getPixels(drawbuffer, 0, width, 0, 0, width, height);
	}



	/* 图像剪裁填充绘制  */
	public void DrawClipImage2()
	{
		// Draws with the parameters set up by newClipImageInfo and setPolygonPnt.
		DrawClipImage(myClipParaminfo);    
	}

	/**
	 * Wraps the engine's int pixels as an ARGB Bitmap of m_srctWidth × m_srcHeight and draws it
	 * unscaled at m_imageDestPnt, clipped to the union of the parameter polygons.
	 */
	public void DrawClipImage(ImageClipParam myClipParaminfo2) {
		Matrix m = new Matrix();

		Bitmap image = Bitmap.createBitmap(myClipParaminfo2.m_imgDrawBufer
				, myClipParaminfo2.m_srctWidth
				, myClipParaminfo2.m_srcHeight
				, Bitmap.Config.ARGB_8888);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(drawbuffer, 0, width, 0, 0, width, height, false, null);       

		Path clippath = new Path();
		// Each polygon becomes a closed subpath of one clip path; the path keeps Android's default
		// non-zero winding fill, so a polygon nested in another with the opposite orientation cuts
		// a hole.
		for(int k = 0;k<myClipParaminfo2.m_PolygonCount;k++){
			// Polygons with fewer than two points cannot form an outline and are skipped, so a
			// polygon count of 0 gives an empty clip and nothing is drawn.
			if(myClipParaminfo2.m_PolyonPointCount[k]<2){
				continue;
			}
			Path cp1 = new Path();
			// The first point starts the subpath and each later point adds an edge from the one
			// before it.
			cp1.moveTo(myClipParaminfo2.getPolygonPnt(k,0).x, myClipParaminfo2.getPolygonPnt(k,0).y);
			for(int m_i=1;m_i<myClipParaminfo2.m_PolyonPointCount[k];m_i++){
				GePnt2d pt = myClipParaminfo2.getPolygonPnt(k,m_i);
				cp1.lineTo(pt.x, pt.y);
			}
			// Closing adds the edge from the last point back to the first.
			cp1.close();
			clippath.addPath(cp1);
		}

		// clipPath intersects with the canvas's existing full-bitmap clip, so only pixels inside
		// both are painted.
		canvas.clipPath(clippath);      
		canvas.drawBitmap(image, myClipParaminfo2.m_imageDestPnt.x, myClipParaminfo2.m_imageDestPnt.y, null);

		debugTool.i("JNIMethodCall DrawClipImage(ImageClipParam param)", "1111");

		// Copying back into drawbuffer keeps the clipped image for EndPaint.
		bmp.getPixels(drawbuffer, 0, width, 0, 0, width, height);
	}


	/* 根据宽度和高度创建绘制画布,返回是否创建成功 */
	public boolean CreateDeviceContext(int w, int h, int flag) {
		// width and height change even if the allocation below fails, and every later draw uses
		// the new values.
		width = w;
		height = h;
		try
		{
			// The buffer is reused when only the shape changes but the pixel count does not: going
			// from 800×600 to 600×800 keeps the same 480000-entry array, which is then read with
			// the new stride.
			if (drawbuffer == null || drawbuffer.length != w*h) {
				drawbuffer = new int[w *h];
				debugTool.i("JNIMethodCall CreateDeviceContext drawbuffer", drawbuffer+"");
			}
		}
		catch(Exception e)
		{
			// A failed allocation reports false so the engine can react; width and height keep the
			// new values.
			return false;
		}
		
		return true;
	}

	/* 设置命令条信息  */
	public int setKWCount(int ItemCount) {
		// Sets how many keywords setKWValue may accept and drops the old ones, so keywords from an
		// earlier command never mix with the new set.
		mapCmdKeyCount = ItemCount;
		mapCmdKey.clear();
		return mapCmdKeyCount;
	}

	/* 设置命令条信息  */
	public int setKWValue(int index, int pUserData, String pKeyWord) {
		// Only indexes below the count are accepted: with a count of 3, indexes 0 to 2 store and
		// return 0, and index 3 returns -1. A negative index also passes this check.
		if (mapCmdKeyCount >= index + 1) {
			mapCmdKey.put(pKeyWord, pUserData);
			return 0;
		} else {
			return -1;
		}
	}

	/* 显示命令条信息  */
	public int showDynBar(boolean isShow) {
		//调用队列，隔断本线程
		Handler myHandler = new Handler(Looper.getMainLooper()){
		// Runs on the main thread, where the activity rebuilds its command buttons.
		@Override
			public void handleMessage(android.os.Message msg) {
			  if (BrivatoCadFilesActivity.instance != null) {
				  // The live mapCmdKey is passed, not a copy, so a setKWCount that runs before
				  // this message is handled clears what the bar shows.
				  BrivatoCadFilesActivity.instance.setCommandButton(msg.arg1==0 ? false : true, mapCmdKey);
			  } 
			}
		};

		//传递命令条的显示状态
		Message myMessage = new Message();
		// The boolean travels as 1 or 0 in arg1 and is turned back into a boolean above.
		myMessage.arg1 = (isShow == false ? 0 : 1);
		myHandler.sendMessage(myMessage);

		return 0;
	}

	/* 获取对应的提示内容  */
	public String getButtonText(String keyword) {
		// Returns null for any prompt text that initMap did not register.
		return mapTipsMessage.get(keyword);
	}

	/* 填写命令提示信息  */
	public int writePrompt(String text) {
		//获取提示信息
		Handler myHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(android.os.Message msg) {
				String messageInfo = (String) msg.obj;
				BrivatoCadFilesActivity.instance.setTipsMessageValue(messageInfo);
			}
		};
			//传递提示信息
		Message myMessage = new Message();
		// The text rides in the message's obj and is shown by the activity on the main thread.
		myMessage.obj = text;
		myHandler.sendMessage(myMessage);

		return 0;
	}

	/* 隐藏提示信息  */
	public int clearPrompt() {
		// Unlike writePrompt, this calls the activity straight away on the caller's thread instead
		// of posting to the main looper.
		BrivatoCadFilesActivity.instance.setTipsMessageValue("");
		return 0;
	}

	/* copy文件  */
	public boolean copyfile(String p_path,String p_path2)
	{
		// Directory paths on either side are refused. If the copy throws, the stack trace is
		// printed and false is returned.
		File file1 = new File(p_path);
		File file2 = new File(p_path2);
		
		// Neither path may be a directory; a missing source file passes this check and fails when
		// the input stream is opened.
		if(file1.isDirectory() || file2.isDirectory()){
			return false;
		}
		
		try {
			FileInputStream fis = new FileInputStream(file1);
			// Opening the output stream creates the destination or truncates it, so an existing
			// file is overwritten.
			FileOutputStream fos = new FileOutputStream(file2);
			// Copies in 1 KB chunks; read returns the number of bytes filled or -1 at end of file,
			// and only the bytes filled are written.
			byte[] b = new byte[1024];
			int i = 0;
			while ((i = fis.read(b)) != -1)
			{
				fos.write(b, 0, i);
			}
			fos.flush();
			fos.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/* 移动文件  */
	public boolean movefile(String p_path,String p_path2)
	{	
		// Moves by copying bytes to the destination and then deleting the source.
		File file1 = new File(p_path);
		File file2 = new File(p_path2);
		
		// As in copyfile, directory paths on either side make the move return false before
		// anything is opened.
		if(file1.isDirectory() || file2.isDirectory()){
			return false;
		}
		
		try {
			// The copy loop matches copyfile: 1 KB reads and writes of only the bytes read until
			// read returns -1.
			FileInputStream fis = new FileInputStream(file1);
			FileOutputStream fos = new FileOutputStream(file2);
			byte[] b = new byte[1024];
			int i = 0;
			while ((i = fis.read(b)) != -1)
			{
				fos.write(b, 0, i);
			}
			// The source is deleted only after the streams are flushed and closed.
			fos.flush();
			fos.close();
			fis.close();
			file1.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/* 判断文件是否存在或可写  */
	public boolean access(String name,int mode){
		
		// Only the low byte of mode is checked. A value of 4 asks whether the file exists, 6 asks
		// whether it exists and is writable, and any other value returns false; mode 0x106 is
		// treated as 6.
		if((mode & 0xFF) == 4){
			File ff = new File(name);
			if ( ff.exists()){		   
			   return true;   
		    } 
		}else if((mode & 0xFF) == 6){
			File ff = new File(name); 
			if ( ff.exists()){	
				if(ff.canWrite()){
					return true;
				}
			} 
		}
		
		return false;
	}
	//--------------------------------------------------------------------------
	/* 设置实体的颜色  */
	public void setEntColor(int flag) {
		// Stores the flag; text drawing reads the engine's colour through getCurrentColor instead.
		textColor = flag;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	/* 设置布局信息  */
	public void setSelectLayoutCnt(int layoutCount) {
		// Starts a new layout list: the count bounds later setSelectLayoutValue indexes, and both
		// collections are emptied.
		this.layoutCount = layoutCount;  
		mapLayoutKey.clear();
		listLayoutKey.clear();
	}
  
	/* 设置布局信息  */
	public int setSelectLayoutValue(int index, String tabName) {  
	  // Accepts indexes below the count and returns -1 otherwise, the same rule as setKWValue.
	  if (layoutCount >= index + 1) {
		  mapLayoutKey.put(index, tabName);
		  // Each row keeps its layout index under "cmdKey", so a click maps back to the engine's
		  // id even when rows were added out of index order.
		  Map<String, Object> valueMap = new HashMap<String, Object>();
		  valueMap.put("cmdKey", index);
		  valueMap.put("cmdValue", tabName);
		  listLayoutKey.add(valueMap);//传递是列表
		  return 0;
		} else {
		   return -1;
		}
	}

	/* 显示布局信息  */ 
	public void showSelectLayoutBar(final int index) {
		// The index travels in arg1 and becomes the checked row once the bar is built on the main
		// thread.
		Handler myHandler = new Handler(Looper.getMainLooper()) {
			 public void handleMessage(android.os.Message msg) {
				 selectLayoutBar(msg.arg1);
			 }
		};
			
		Message myMessage = new Message();
		myMessage.arg1 = index;
		myHandler.sendMessage(myMessage);
	}
   
	/* 布局条  */
	private void  selectLayoutBar(int tempItemflag){
		// Remembers the checked row so the click handler can update it later.
		this.tempItemflag=tempItemflag;
		ListView cmdlayoutlistview=BrivatoCadFilesActivity.getCmdLayoutListView();
		ViewGroup.LayoutParams params = cmdlayoutlistview.getLayoutParams();
		DisplayMetrics dm =BrivatoCadFilesActivity.instance.getResources().getDisplayMetrics();
		// The list is a quarter of the screen height; the integer division happens before
		// Math.round, so 1921 pixels gives 480.
		params.height = Math.round(dm.heightPixels/4);
		cmdlayoutlistview.setLayoutParams(params);
		// Binds each row's "cmdValue" (the layout name) to the text1 view of the row layout.
		SimpleAdapter simpleAdapter = new SimpleAdapter(mContext,
				 listLayoutKey,
				 BrivatoMResource.getIdByName(mContext, "R.layout.cadmain_layout_items"),//xml 布局文件
				 new String[] { "cmdValue" },
				 new int[] { BrivatoMResource.getIdByName(mContext, "R.id.text1") });		  
		cmdlayoutlistview.setAdapter(simpleAdapter);
		// Single-choice mode is what lets setItemChecked mark the current layout.
		cmdlayoutlistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		cmdlayoutlistview.setSelected(true);
		cmdlayoutlistview.setItemChecked(tempItemflag, true);
	    cmdlayoutlistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    
	    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
	       // The row is looked up by position in listLayoutKey, which matches the adapter order.
	       Map<String, Object> map= listLayoutKey.get(position);       
		   JNIMethodCall.this.tempItemflag = position;
	       String cmdKey= map.get("cmdKey").toString();
	       String cmdValue= map.get("cmdValue").toString();
	       // The stored index is turned back into an int id for OnLayout.
	       int flag = Integer.valueOf(cmdKey);
	       // Only the layout named "Model" turns on 3D control and asks for a full view; every
	       // other layout turns 3D control off.
	       if("Model".equals(cmdValue)){
	    	   BrivatoCadFilesActivity.setControl3d(true);
	    	   BrivatoSDK.getInstance(mContext).getJNIMethodCall().FullView();	
			}else{
				BrivatoCadFilesActivity.setControl3d(false);			
			}		       
			// The engine switches layout before the canvas click is replayed, so the click applies
			// to the new layout.
			BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnLayout(flag);
			BrivatoCadFilesActivity.instance.clickCanvas(view);
	       }  
	    });
	    
	}
 
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	/* 设置图层信息  */
	public void setSelectLayerCnt(int layerCount) {
		// Starts a new layer list; setLayerValue accepts only indexes below this count.
		this.layerCount = layerCount;
		m_ListLayerData.clear();
	}
	 
	/* 获得图层颜色  */
	public int getLayerColor(int color) {
		// Picks a display colour from the last decimal digit: 17 gives 7, which is MAGENTA. A last
		// digit of 0, or any negative input (Java's % keeps the sign, so -3 % 10 is -3), keeps the
		// default rgb(125, 0, 200).
		int color2 = Color.rgb(125, 0, 200);
		switch (color % 10)
		{
		case 1:
			color2 = Color.BLUE; break;
		case 2:
			color2 = Color.CYAN; break;
		case 3:
			color2 = Color.DKGRAY; break;
		case 4:
			color2 = Color.GRAY; break;
		case 5:
			color2 = Color.GREEN; break;
		case 6:
			color2 = Color.LTGRAY; break;
		case 7:
			color2 = Color.MAGENTA; break;
		case 8:
			color2 = Color.RED; break;
		case 9:
			color2 = Color.YELLOW; break;
		}
		
		return color2;
	}

	/* 设置图层信息 */
	public int setLayerValue(String name, boolean isOpen, boolean isLock, boolean isActive, int color, int index) {
		// The index is only checked against the count; accepted layers are appended in call order
		// whatever their index. isActive is stored in the frozen field, and the click handler
		// reads it back from there as the active flag.
		if (layerCount > index) {
			LayerModel layerModel = new LayerModel();
			layerModel.setsName(name);
			layerModel.setbOpen(isOpen);
			layerModel.setbLock(isLock);
			layerModel.setbFrozen(isActive);
			layerModel.setColor(color);
			m_ListLayerData.add(layerModel);

			return 0;
		} else {
			return -1;
		}
	}

	/* 展示图层列表  */
	public void NotifyShowLaOperUi() {
		// Builds the layer list on the main thread from the rows collected by setLayerValue.
		new Handler(Looper.getMainLooper()){
			 public void handleMessage(android.os.Message msg) {
			     showLaOperUi();  //处理函数
		    }
	  }.sendMessage(android.os.Message.obtain());
	}
	
	/**
	 * Adapter for the layer list; it holds the list it is given, so toggling a LayerModel through
	 * it changes m_ListLayerData too. getItem returns the position, not the model.
	 */
	public class LayerListView extends BaseAdapter {
	  public Context context;
	  public List<LayerModel> m_List = new ArrayList<LayerModel>();
	 
	  public LayerListView(Context context, List<LayerModel> arrayList) {
	    super();
	    this.context = context;
	    if (arrayList != null) {
	      this.m_List = arrayList;
	    } else {
	      this.m_List = new ArrayList<LayerModel>();
	    }
	  }
	 
	  @Override
	  public int getCount() {
	    return this.m_List.size();
	  }
	 
	  @Override
	  public Object getItem(int position) {
	    return position;
	  }
	 
	  @Override
	  public long getItemId(int position) {
	    return position;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder;
	    // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only when a
	    // row is first inflated.
	    if (convertView == null) {
	    	viewHolder = new ViewHolder();
	    	convertView = View.inflate(this.context,BrivatoMResource.getIdByName(mContext, "R.layout.cadmain_layer_items"), null);
	    	viewHolder.layerColor = (ImageButton) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.layerColor"));//是个Button
	    	viewHolder.layerOn = (ImageButton) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.layerOn"));
	    	viewHolder.layerLock = (ImageButton) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.layerLock"));
	    	viewHolder.layerName = (TextView) convertView.findViewById(BrivatoMResource.getIdByName(mContext, "R.id.layerName"));
	    	convertView.setTag(viewHolder);
	    } else {
	    	viewHolder = (ViewHolder) convertView.getTag();
	    }
	    LayerModel layerModel = this.m_List.get(position);
	    int layerColor = layerModel.getColor();
	    // Pure white and pure black layers would vanish against a matching background, so they are
	    // redrawn in contrast: white when the SDK background colour is 0, black otherwise.
	    if (layerColor == 0xffffffff || layerColor == 0xff000000)//白色或黑色随背景色调整
	    {
		  if (BrivatoSDK.getInstance(mContext).getBackgroundColor() == 0)
		    layerColor = 0xffffffff; 
	      else
		    layerColor = 0xff000000; 
	    }
	    viewHolder.layerColor.setBackgroundColor(layerColor);
	    
	    // Visible layers show a white name and the "on" icon; hidden layers show a grey name and
	    // the "off" icon.
	    if (layerModel.isbOpen())
	    {
	      viewHolder.layerName.setTextColor(Color.WHITE);
		  viewHolder.layerOn.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.layer_on"));
	    }
	    else
	    {
	      viewHolder.layerName.setTextColor(Color.GRAY);
		  viewHolder.layerOn.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.layer_off"));  
	    }
	    // The lock icon follows the lock state only; locking does not change the name colour.
	    if(layerModel.isbLock()){
		 viewHolder.layerLock.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.layer_lock"));
		}
		else{
		viewHolder.layerLock.setImageResource(BrivatoMResource.getIdByName(mContext, "R.drawable.layer_unlock"));
		}
	    
	    viewHolder.layerName.setText(layerModel.getsName()); 
	    return convertView;
	  }
	 
	  /**
	   * Caches the four row views so getView does not have to look them up again.
	   */
	  public class ViewHolder {
		ImageButton layerLock;
		ImageButton layerColor;
		TextView layerName;
		ImageButton layerOn;  
	    
	  }

	}
	 
	/* 显示图层列表 */
	private void showLaOperUi() { 
		ListView layerListView=BrivatoCadFilesActivity.getCmdLayerListView();
	    ViewGroup.LayoutParams params = layerListView.getLayoutParams();
		DisplayMetrics dm =BrivatoCadFilesActivity.instance.getResources().getDisplayMetrics();
		// The layer list is a third of the screen height, with the same integer division before
		// rounding as the layout bar.
		params.height = Math.round(dm.heightPixels/3);
		layerListView.setLayoutParams(params);
	    // The adapter wraps m_ListLayerData itself, so clicks below change the same LayerModel
	    // objects that setLayerValue created.
	    layerListView.setAdapter(new LayerListView(mContext, m_ListLayerData));
	    layerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter is taken from the clicked row's parent list view rather than
					// from a field.
					ListView lv=(ListView)view.getParent(); 
					LayerListView layerAdapter=(LayerListView) lv.getAdapter();
					// The bounds check guards against rows beyond the model list, such as a header
					// or footer.
					if (position < layerAdapter.m_List.size()) {
						LayerModel laMod= layerAdapter.m_List.get(position);
						// A click only toggles visibility; lock, frozen and colour are sent back
						// unchanged.
						if (laMod.isbOpen()) {
							laMod.setbOpen(false);
						} else {
							laMod.setbOpen(true);
						}											
						// The row is redrawn before the engine is told, so the icon changes even
						// if onLayer fails.
						layerAdapter.notifyDataSetChanged();  
						String laName= laMod.getsName();
						boolean isOpen= laMod.isbOpen();
						boolean isLock= laMod.isbLock();
						boolean isActive= laMod.isbFrozen();
						int color= laMod.getColor();
						// The booleans are sent as 1 or 0, in the order visible, locked,
						// frozen/active.
						BrivatoSDK.getInstance(mContext).getJNIMethodCall().onLayer(laName,isOpen?1:0,isLock?1:0,isActive?1:0,color); 
					}
			    }		
	    	});
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	public static int showHTMLDialg(boolean param1, String param2) {
		return 0;
	}

	/* 快捷菜单  */
	public void NotifyMenuChange() {
	}

	 
	/* 文件对话框  */
	public String FileDialog( String param1, String param2, String param3, int param4) {
		return null;
	}

	/* 输入坐标信息  */
	public void setInputPanelStatus(final String text, final int flag, String pointStr) {
		// flag and pointStr travel in arg1 and obj to the accurate-input panel, which is shown on
		// the main thread.
		Handler myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				 BrivatoCadFilesActivity.AccurateInputShow(msg.arg1, (String) msg.obj);
			}
		};

		Message myMessage = new Message();
		myMessage.arg1 = flag;
		myMessage.obj = pointStr;
		myHandler.sendMessage(myMessage);
	}

	public void NotifySingleChoose(String[] param1, int param2, String title) {

	}

	/* 清除输入信息  */
	public void NotifyClearInput() {
	}

	/* 显示消息对话框  */
	public void NotifyShowMessageDialog(String text) {
	}

	/* 接收文字信息  */
	public void NotifyReceiveText(String text) {
		// Asks for single-line text entry: key "1" carries any existing text and key "2" is null,
		// so showEditView picks its title from whether that text is empty.
		Handler myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				showEditView(msg);
			}
		};
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("1", text);
		bundle.putString("2", null);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}

	public void NotifyShowEditBar() {

	}

	/* 显示编辑状态 */
	public void NotifyShowEditBar(final boolean isShow, final int index) {
		// arg1 carries the edit type and arg2 the show flag; the edit bar is shown or hidden on
		// the main thread.
		Handler myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int newTextEdit = msg.arg1;
				boolean show = (msg.arg2 == 0 ? false : true);
				View cmdTableEditItem = BrivatoCadFilesActivity.getcmdTableEditItem();
				if (show) {
					BrivatoCadFilesActivity.instance.hideToolbar();
					// In open mode 1 the toolbar is still hidden, but the edit item stays hidden
					// as well.
					if (BrivatoCadFilesActivity.instance.boolCurrentOpenMode != 1) {
						cmdTableEditItem.setVisibility(View.VISIBLE);
					}			     
					// editNone hides the text edit control and editText shows it; any other edit
					// type leaves it as it was.
					if (msg.arg1 == McEditType.editNone.toInt()) {
				        BrivatoCadFilesActivity.instance.setTextEditShow(false); 
					} else if(newTextEdit == McEditType.editText.toInt()) {
						BrivatoCadFilesActivity.instance.setTextEditShow(true); 
					}		     				
				} else {
					// Hiding only removes the edit item; the toolbar hidden above is not restored
					// here.
					cmdTableEditItem.setVisibility(View.GONE);
				}
			}
		};
		Message msg = new Message();
		msg.arg1 = index;
		msg.arg2 = (isShow == false ? 0 : 1);
		myHandler.sendMessage(msg);
	}

	public void OPM_NotifyPropertyChanged() {
	}

	/* 更新属性文件  */
	public void OPM_updatePropertyXML(String str, int code) {
	}

	/* 读取资源文件  */
	public File getresetFile() {
		// Lists the root of the app assets and builds a File for the last name ending in
		// ".object"; it returns null when there is none or the listing throws.
		File file = null;
		AssetManager am = mContext.getResources().getAssets();
		String files[];
		try {
			files= am.list("");
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".object"))
					file = new File("file:///android_asset/"+ files[i]);
			}
			if (file == null)
				return file;
			else
				return file;
		} catch (IOException e) {
		}
		return file;
	}

	/* 保存缩略图  */
	public void GetThumbnail(String pathName, float n1, float n2) {
		// Wraps the buffer as a Bitmap and scales it to n1 × n2 pixels with filtering: a 800×600
		// view with n1 = 200 and n2 = 150 scales by 0.25 on both axes. It writes a PNG, for which
		// the quality value of 100 has no effect.
		Bitmap b = Bitmap.createBitmap(drawbuffer, this.width, this.height,Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.postScale(n1 / b.getWidth(), n2 / b.getHeight());
		Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		// Any failure to open or write the file is ignored, so the caller gets no sign that the
		// thumbnail is missing.
		try {
			FileOutputStream fos = new FileOutputStream(pathName);
			if (b2.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	public void OnShowSelectPicture(String cfg_flag, String id) {
	}

	public int GetLanguageCodepageId() {
		return 1;
	}

	/**
	 * The first 3D value becomes the image origin and the next two become the U and V vectors that
	 * DrawImage puts in its matrix, which uses only x and y. The float parameters x1 and the rest
	 * shadow the static fields of the same names. It returns whether ImageInfo could allocate its
	 * buffer.
	 */
	public boolean newImageInfo(int width, int height, int dataSize,int imageFormat, float x1, float y1, float z1,float x2, float y2, float z2, float x3, float y3, float z3) {
		GePnt3d pt = new GePnt3d(x1, y1, z1);
		GeVector3d vt1 = new GeVector3d(x2, y2, z2);
		GeVector3d vt2 = new GeVector3d(x3, y3, z3);
		try {
			myimageInfo = new ImageInfo(width,height,dataSize,imageFormat,pt,vt1,vt2);
				return myimageInfo.bAllocMemoOk;
		} catch (Exception e) {
				return false;
		}
	}

	/**
	 * x1 and y1 become the point where DrawClipImage places the image's top-left corner; it
	 * returns false only if the constructor throws.
	 */
	public boolean newClipImageInfo(int ImgByteSiz, int textureW, int textureH,int x1, int y1, int pPointCnt, int PolygonCount) {
		 
		 try{
			 GePnt2d pt = new GePnt2d(x1, y1);
			 myClipParaminfo =new ImageClipParam(ImgByteSiz,textureW, textureH, pt, pPointCnt, PolygonCount);
			 return true;
		 }catch(Exception e){
		 	return false;
		 }
	}

	public void setPolygonPnt(int PolygonIdx,float x1, float y1){
		// Each call adds one point to the given polygon, so newClipImageInfo must run first to
		// create myClipParaminfo.
		myClipParaminfo.setPolygonPnt(PolygonIdx, x1, y1);
	}

	public void releaseImageInfo(){
		// After this DrawImage returns at once until newImageInfo runs again.
		myimageInfo= null;
	}

	public void releaseClipImageInfo(){
		myClipParaminfo= null;
	}

	/**
	 * Binds the activity's progress dialog and widgets for one engine task. The back key and the
	 * close button both call OnMeterCancel with mHandle read at event time, so a later InitView's
	 * handle is the one cancelled. The activity's dialog is reassigned here, which matters because
	 * hideProgressBar sets this reference to null.
	 */
	public void InitView(int TaskTye,long mHandle) {
		debugTool.i("Tarn", "InitView");
		this.mHandle = mHandle;
		layoutProgressBar = BrivatoCadFilesActivity.instance.layoutProgressBar;
		dialog = BrivatoCadFilesActivity.instance.progressDialog;
		dialog.setOnKeyListener (new DialogInterface.OnKeyListener(){
		 @Override
		 public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
		  // Back cancels the task and is consumed; every other key is left to the dialog.
		  if(keyCode == KeyEvent.KEYCODE_BACK){		     
		     OnMeterCancel(JNIMethodCall.this.mHandle);
		    return true;
		  }    
		    return false;
		  }
		});
		mRoundProgressBar = BrivatoCadFilesActivity.instance.mRoundProgressBar;
		mainPromptProgressLeft = BrivatoCadFilesActivity.instance.mainPromptProgressLeft;
		mainPromptProgressRight = BrivatoCadFilesActivity.instance.mainPromptProgressRight;
		progressBarClose = BrivatoCadFilesActivity.instance.progressBarClose;
		progressBarClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnMeterCancel(JNIMethodCall.this.mHandle);
			}
		});
	   // Marks a task as running until RunModelLoop finishes.
	   isBackPerform = true;		
		Handler myHanler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(android.os.Message msg) {
				// Task types 0 and non-zero currently lead to the same result: the close button is
				// hidden.
				switch (msg.what) {
				case 1:
					progressBarClose.setVisibility(View.GONE);
					break;
				case 2:
					progressBarClose.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};
		if(TaskTye==0){
			myHanler.sendEmptyMessage(1);
		} else {
			myHanler.sendEmptyMessage(2);
		}
	}

	public void EndViewMessage(long pullMessage) {
		// Only logs; the engine's message value is not used.
		debugTool.i("Tarn", "EndViewMessage");
	}

	public void RunModelLoop(long mHandle) {
		debugTool.i("Tarn", "RunModelLoop");		
		// The progress timer starts before the loop, so polling runs while the loop is running.
		showProgressBar();
	    // Runs the UI loop that hideProgressBar ends with QuitUILoop; isBackPerform is cleared
	    // only after RunUILoop returns.
	    this.mJniLoop.RunUILoop();//循环
	    isBackPerform = false;
	}

	private void showProgressBar() {
		// Without the activity's progress layout, set by InitView, no dialog or timer is started.
		if(layoutProgressBar == null) return;  
		try {			
			// The dialog is shown on the main thread only if it exists and is not already showing.
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					if(dialog != null && !dialog.isShowing()) dialog.show();	
				}
			}.sendMessage(Message.obtain());
			// A daemon timer first fires after 200 ms and then every 200 ms. Each tick asks the
			// engine for status XML, parses it and hands the envelopes to showProgress; any
			// failure in a tick is printed and the timer keeps running.
			progressTimer = new Timer(true);
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						//获取状态的返回
						String progressStatus = getProgressStatus(mHandle);
						//状态字符串转换输入流
						InputStream is = string2InputStream(progressStatus);
						//输入流对xml解析
						envelopes = getEnvelopes(is);	
						showProgress(envelopes);
					} catch (Exception e) {
						e.printStackTrace();
					} 					
				}
			}, 200, 200);						 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void hideProgressBar() {
		// Cancelling first stops further polls, so no new tick calls showProgress after the dialog
		// is dismissed.
		if(progressTimer != null){
			progressTimer.cancel();
			progressTimer = null;
		}		
		new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// The dialog reference and the envelopes are cleared once dismissed;
				// showProgressBar then shows nothing until InitView sets the dialog again.
				if(dialog != null && dialog.isShowing()){	
					dialog.dismiss();
					dialog = null;
					envelopes = null;
				}
			}
		}.sendMessage(Message.obtain());
		
		// Quitting the loop lets RunModelLoop return from RunUILoop.
		BrivatoSDK.getInstance(mContext).m_LoopWrap.QuitUILoop();   // 退出循环
	}

	public void showProgress(List<Envelope> envelopes) {
		// Only the first envelope is read. A "meter" status updates the display; any other status,
		// including null, ends progress. An empty list throws here, which the timer tick catches
		// and prints.
		if("meter".equals(envelopes.get(0).getStatus())) {
			Message message = new Message();
			message.obj = envelopes;
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					if(msg.obj != null) {
						try {
							@SuppressWarnings("unchecked")
							List<Envelope> envelopes = (List<Envelope>)msg.obj;
							int metercurrent = envelopes.get(0).getMetercurrent();
							int metermax = envelopes.get(0).getMetermax();
							int metermin = envelopes.get(0).getMetermin();
							// Progress is measured from metermin: with min 0, max 200 and current
							// 50, max is 200 and progress is 50.
							int max = (metermax - metermin);
							int progress = (metercurrent - metermin);
							// A range of 0 would divide by zero, and progress 0 changes nothing,
							// so both skip the update.
							if(max!=0&&progress!=0){
					        	// The integer division runs before Math.round, so 50*100/200 gives
					        	// 25; the cap of 99 keeps two digits, so current == max shows 99.
					        	int countnum = Math.min(99, Math.round(progress*100/max));
					        	// One digit uses only the right image; from 10 up, 25 splits into
					        	// 2 on the left and 5 on the right.
					        	if(countnum < 10){
					        		mainPromptProgressRight.setBackgroundResource(mImages[countnum]);
					        	}else{
					        		int newprogress1 = countnum/10;
					        		int newprogress2 = countnum%10;
					        		mainPromptProgressLeft.setVisibility(View.VISIBLE); 
					        		mainPromptProgressLeft.setBackgroundResource(mImages[newprogress1]);
					        		mainPromptProgressRight.setBackgroundResource(mImages[newprogress2]);
					        	}
				        		// The round bar takes the raw offsets, not the percentage, so it
				        		// shows the same ratio as the digits.
				        		mRoundProgressBar.setMax(max);
								mRoundProgressBar.setProgress(progress);
				        	}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				}
			}.sendMessage(message);
		} else {
			hideProgressBar();
		}
	}

	/**
	 * Pull-parses progress XML such as
	 * <envelope><status>meter</status><metermin>0</metermin><metermax>200</metermax><metercurrent>50</metercurrent></envelope>.
	 * Child tags count only while an envelope is open; a non-integer meter value makes parseInt
	 * throw, which goes to the caller. Each envelope is added when its end tag is seen.
	 */
	public List<Envelope> getEnvelopes(InputStream xml) throws Exception {
		List<Envelope> envelopes = null;
		Envelope envelope = null;
		XmlPullParser xmlPull = Xml.newPullParser();
		xmlPull.setInput(xml, "UTF-8");  
		int eventType = xmlPull.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
		 switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so an input with no envelopes still
					// returns an empty list.
					envelopes = new ArrayList<Envelope>();
					break;
				case XmlPullParser.START_TAG:
					if ("envelope".equals(xmlPull.getName())) {
					envelope = new Envelope();
					} 
					if (envelope != null) {
						if ("status".equals(xmlPull.getName())) {
							// nextText moves the parser to the matching end tag, so the child's
							// END_TAG does not reach the switch.
							envelope.setStatus(xmlPull.nextText());
						} else if ("metermin".equals(xmlPull.getName())) {
							envelope.setMetermin(Integer.parseInt(xmlPull.nextText()));
						} else if ("metermax".equals(xmlPull.getName())) {
							envelope.setMetermax(Integer.parseInt(xmlPull.nextText()));
						} else if ("metercurrent".equals(xmlPull.getName())) {		
							envelope.setMetercurrent(Integer.parseInt(xmlPull.nextText()));
						} else if ("prompt".equals(xmlPull.getName())) {
							envelope.setPrompt(xmlPull.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("envelope".equals(xmlPull.getName())) {
					  envelopes.add(envelope);
					  envelope = null;
					}
					break;
				default:
				break;
			}			
		  eventType = xmlPull.next();
		}
	  return envelopes;
	}

	/* 字符串转换为UTF-8输入流 */
	public static InputStream string2InputStream(String str) throws Exception {
		// Encodes the string as UTF-8 to match the encoding that getEnvelopes gives the parser.
		return new ByteArrayInputStream(str.getBytes("UTF-8"));
	}

	public long getHandle() {
		return mHandle;
	}

	/**
	 * Holds one parsed progress record: a status word, the meter range and current value, and a
	 * prompt text.
	 */
	class Envelope {  			
		private String status;  
		private int metermin;
		private int metermax;	
		private int metercurrent;
		private String prompt;
		public  String getStatus() {
			return status;
		}
		public void   setStatus(String status) {
			this.status = status;
		}
		public  int getMetermin() {
			return metermin;
		}
		public void   setMetermin(int metermin) {
			this.metermin = metermin;
		}
		public  int getMetermax() {
			return metermax;
		}
		public void   setMetermax(int metermax) {
			this.metermax = metermax;
		}
		public  int getMetercurrent() {
			return metercurrent;
		}
		public void   setMetercurrent(int metercurrent) {
			this.metercurrent = metercurrent;
		}
		public  String getPrompt() {
			return prompt;
		}
		public void   setPrompt(String prompt) {
			this.prompt = prompt;
		}  
	}
	
	/**
	 * Values travel in a Bundle under "show" and "defaultFN" to the activity's export view on the
	 * main thread; the return value is always true and does not report the outcome.
	 */
	public boolean NotifyShowExportImageFileView(boolean p_IsShow,String defaultFN) {  
		Handler myHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(android.os.Message msg) {
				boolean p_IsShow = msg.getData().getBoolean("show");
				String defaultFN = msg.getData().getString("defaultFN");
				BrivatoCadFilesActivity.instance.ShowExportImageFileView(p_IsShow,defaultFN);
			}
		};
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show",p_IsShow);
		bundle.putString("defaultFN", defaultFN);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
		return true;
	}
	 
	/**
	 * Same pattern as the image export, with the paper type under "size" and the btp flag under
	 * "init".
	 */
	public boolean NotifyShowExportPDFFileView(boolean p_IsShow,String defaultFN,String papertype,boolean btp)
	{
		Handler myHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(android.os.Message msg) {
				boolean p_IsShow = msg.getData().getBoolean("show");
				String defaultFN = msg.getData().getString("defaultFN");
				String papertype = msg.getData().getString("size");
				boolean btp = msg.getData().getBoolean("init");
				BrivatoCadFilesActivity.instance.ShowExportPDFFileView(p_IsShow,defaultFN,papertype,btp);
			}
		};
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show",p_IsShow);
		bundle.putString("defaultFN", defaultFN);
		bundle.putString("size", papertype);
		bundle.putBoolean("init", btp);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
			
	   return true;
	} 
	

	public int AlertDialog(String info,int buttontype) {
		return 0;
	}
	
	
  /**
   * Returns null once hideProgressBar has dismissed the dialog, until InitView sets it again.
   */
  public Dialog getDialog(){
    	return dialog;
  }	

	public static void DataAnalysis(String filepath, int xpt, int ypt)
	{	



	}

	/* 注册JNI方法  */
	public native long getCurrentColor();
	/**
	 * Native entry points; the constructor calls InitAndoidApplication and then InitS1_c, and the
	 * rest are called by UI code and by the callbacks in this class.
	 */
	public native void InitAndoidApplication(Object paramContext, int[] paramArray);
	public native int InitS1_c();
	public native void SetMagPos(int position); 
	public native void SetMagSize(int Width);
	public native long GetBackColor();
	public native void SetBgColor(int bgcolor);
	public native void ZoomExtend();
	public native void SetEditable(boolean flag);
	public native void SetFileName(String text);
	public native String GetFileName();
	public native String PreReadThumbnailPic(String path);
	public static native void  setSaveLogFile(String path);
    public native boolean isNewDoc();
	public native void FullView();
	public static native int setFontPath(String path);
    public native boolean Draw2Device(Object canvas);
    public native boolean isUpdate();
	public native boolean is3DDwg();
	public native void SetSsCount(int sdCount);
	public native int isAppExist();
	public native int IsDrawImmediately();
    public native boolean onPanelInput(int id, String text);
    public native boolean onSetColor(int color);
    public native boolean onText(String text);
    public native boolean onLayer(String layName, int opD,int locked,int active,int color);
    public native boolean OnTouchZoomMessage(int param1, int param2, float param3);
    public native boolean OnClickCommand(int code);
    public native boolean OnClickCommandKeyWord(int code);
    public native boolean OnExecuteCommand(String cmdName);
	public native boolean OnTouchMessage(int eventType, int param1, int param2, int param3);
	public native boolean OnTouch2Message(int eventType, int param1, int param2, int param3, int param4);
    public native int OnLayout(int id);
    public native void LoopCanEnd();
    /**
     * Both take the handle stored by InitView: OnMeterCancel comes from the back key or close
     * button, and getProgressStatus from each progress timer tick.
     */
    public native void OnMeterCancel(long longber);
    public native String getProgressStatus(long longber);
    public static native boolean hasCommandExecutingNow();
    public static String getCurCommandName() { return CadLibStandIn.curCommandName(); } // the Java stand-in answers in place of the native library
    public native void FireViewSizeChanged(int wid, int hei, int scaling);
    public native void exeLisp(String code);
	public native String getCompiledTime();
	public static native String getLocalStringFromEnglish(String modulename,String text);
	public static native String getLocalStringFromChineseKey(String key);
	public native int LoadOcfFile(long longber, String path,int param1,int head);
	public native long WillLoadDocument(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5);
	public native int CloseDocumented(long longber);
	public native int JavaTest(int param1, int param2,int param3);
	public native int JavaSaveDocument(String param1,int param2);
    public static native void OnTimer(int timerId);
    //弹出选择框
    public int popSetColorDialog(boolean param1, int param2){
    	return 0;
    } 

    public boolean makepath(String param1, String param2, String param3, String param4) {
    	return true;
    }
	
	
	
	/*-----------------------------------------------------------------------------Timer 处理----------------*/
    /*
     * @功能:设置多个计时器
     * @传入参数:
     * 		   elapse--计时器触发间隔(毫秒)，为0时取消该标识对应的计时器
     *         timerKey--与计时器相关联的标识
     */
    public void setTimmer(final int elapse, final int timerKey){
    	debugTool.i("setTimmer", "elapse:" + elapse +",key:" + timerKey);
    	// Cancelling an unknown key does nothing.
    	if(elapse == 0){
    		Timer timer = mtimerMap.get(timerKey);
    		if(timer != null){
    			mtimerMap.remove(timerKey);
    			timer.cancel();
    		}
    	}else{
    		Timer timer =  new Timer(true);
    		// A second call with the same key replaces the map entry and cancels the earlier timer.
    		Timer oldTimer = mtimerMap.put(timerKey, timer);
    		if(oldTimer != null){
    			oldTimer.cancel();
    		}

    		timer.schedule(new TimerTask(){
    			public void run() {
    				try {    					
    					new Handler(Looper.getMainLooper()){
    						public void handleMessage(android.os.Message msg) {
    							BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnTimer(timerKey);
    						}
    					}.sendMessage(Message.obtain());

    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}, 0, elapse);
    	}
    }
    
    /*
     * @name 设置替代字符串
     * @function功能:处理流程中找不到的字体  
     */
    public static String substituteFont(String shapeFontName, int nType){ 
    	// Adds the missing font name in angle brackets to the activity's lost-font text, one per
    	// line: "a" then "b" gives "<a>\n<b>". It returns an empty string in every case.
    	debugTool.i("font", "font:" + shapeFontName + ",type:" + nType);
    	if(TextUtils.isEmpty(BrivatoCadFilesActivity.strFontsLostsShow)) {
    		BrivatoCadFilesActivity.strFontsLostsShow += "<" + shapeFontName + ">"; 
    	}else {
    		BrivatoCadFilesActivity.strFontsLostsShow += "\n<" + shapeFontName + ">"; 
    	}
    	
    	return "";
    }
    //----------------------------------------------------------------------------------------------------------------
    
    /*
     * @name 获取屏幕像素密度
     * @function 获取当前设备屏幕的像素密度
     * */
    public int GetScreenDPI(){
    	// Reads the density of the activity's display, such as 480 for a 480 dpi screen.
    	int iDensityDpi = BrivatoCadFilesActivity.instance.getResources().getDisplayMetrics().densityDpi;
    	debugTool.i("GetScreenDPI", iDensityDpi+"");	
    	return iDensityDpi;
    }
    
    /*-------------------------------------------*/
    /**
     * @name 获取当前语言对应的字符串
     * @return 返回当前环境语言对应的字符串
     */
    public String GetLocalLanguageName(){
    	// Chinese gives zh-TW for Hong Kong or Taiwan and zh-CN for every other country; any other
    	// language returns its bare language code, for example "fr".
    	Locale locale = mContext.getResources().getConfiguration().locale;
    	String strLanguage = locale.getLanguage();
    	String strCountry= locale.getCountry();        
    	if(strLanguage.equalsIgnoreCase("zh")){
    		if(strCountry.equalsIgnoreCase("HK") || strCountry.equalsIgnoreCase("TW")){
    			strLanguage = "zh-TW";
    		}else{
    			strLanguage = "zh-CN";
    		}
    	}
    	return strLanguage;
    }
    
    /**
     * @name 获取当前语言的CodePage ID  
     * @return 返回当前语言对应的CodePageID
     */
    public int GetLocalLanguageId(){
    	// Starts from 9, which English and any unlisted language keep; each listed language code
    	// picks its own id, so "de" gives 19 and "sv" stays 9.
    	int nCodePageId = 9;
    	Locale locale = mContext.getResources().getConfiguration().locale;
    	String strLanguage = locale.getLanguage();
    	String strCountry= locale.getCountry();
    	
    	if(strLanguage.equalsIgnoreCase("zh")){
    		if(strCountry.equalsIgnoreCase("HK") || strCountry.equalsIgnoreCase("TW")){ //繁体
    			nCodePageId = 31748;                                        
    		}else{                                                          // 大陆
    			nCodePageId = 4;
    		}
    	}                                                                   // 英文
    	else if(strLanguage.equalsIgnoreCase("en")){	
    	}else if(strLanguage.equalsIgnoreCase("cs")){                      // 捷克语
    		nCodePageId = 5;
    	}else if(strLanguage.equalsIgnoreCase("de")){                      // 德语
    		nCodePageId = 19;
    	}else if(strLanguage.equalsIgnoreCase("es")){                      // 西班牙语
    		nCodePageId = 10;
    	}else if(strLanguage.equalsIgnoreCase("fr")){                      // 法语
    		nCodePageId = 12;
    	}else if(strLanguage.equalsIgnoreCase("hu")){                      // 匈牙利语
    		nCodePageId = 14;
    	}else if(strLanguage.equalsIgnoreCase("it")){                      // 意大利语
    		nCodePageId = 16;
    	}else if(strLanguage.equalsIgnoreCase("ja")){                      //日语
    		nCodePageId = 17;
    	}else if(strLanguage.equalsIgnoreCase("ko")){                      //韩语
    		nCodePageId = 18;
    	}else if(strLanguage.equalsIgnoreCase("pl")){                      // 波兰语
    		nCodePageId = 21;
    	}else if(strLanguage.equalsIgnoreCase("pt")){                      // 葡萄牙语
    		nCodePageId = 22;
    	}else if(strLanguage.equalsIgnoreCase("ru")){                      // 俄语
    		nCodePageId = 25;
    	}
    	
    	return nCodePageId;
    }  
  //----------------------------------------------------------------------------------------------------------------
  
  /**
   * 获取CPU序列号
   * 
   * @return CPU序列号(16位)
   * 读取失败为"0000000000000000"
   */
  public String getCPUSerial() {
   // Runs cat on /proc/cpuinfo and reads at most 99 lines. The first line containing "Serial"
   // gives the text after its first colon, trimmed, so "Serial\t\t: abc" yields "abc". If no such
   // line appears or an IOException occurs, the preset default string is returned.
   String str = "", strCPU = "", cpuAddress = "0000000000000000";
   
   try {
    // 读取CPU信息
    Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
    InputStreamReader ir = new InputStreamReader(pp.getInputStream());
    LineNumberReader input = new LineNumberReader(ir);
    // 查找CPU序列号
    for (int i = 1; i < 100; i++) {
     str = input.readLine();
     if (str != null) {
      // 查找到序列号所在行
      if (str.indexOf("Serial") > -1) {
       // 提取序列号
       strCPU = str.substring(str.indexOf(":") + 1,
         str.length());
       // 去空格
       cpuAddress = strCPU.trim();
       break;
      }
     } else {
      // 文件结尾
      break;
     }
    }
   } catch (IOException ex) {
    // 赋予默认值
    ex.printStackTrace();
   }
   return cpuAddress;
  }
  //----------------------------------------------------------------------------------------------------------------
  
  //编辑框
    public void NotifyReceiveMText(String longbor, String text)
    {
    	// Key "1" carries the existing text and key "2" the dialog title; a null longbor sends
    	// nothing, so no dialog appears.
    	Handler myhandler = new Handler(Looper.getMainLooper()){
  			public void handleMessage(Message msg) {
  				showEditView(msg);
  			}
  		};
  		
  		if(longbor != null){
  			Message msg = new Message();
  			Bundle bundle = new Bundle();
  			bundle.putString("1", longbor);
  			bundle.putString("2", text);
  			msg.setData(bundle);
  			myhandler.sendMessage(msg);
  		}
    }
    
    /**
     * Gates showEditView: a dialog is built only while this is true, and building one sets it back
     * to false, so each true allows one dialog.
     */
    public boolean tk = false;
	/**
	 * True from InitView until RunModelLoop's UI loop returns.
	 */
	public static boolean isBackPerform;
	//----------------------------------------------------------------------------------------------------------------
	
	private void showEditView(Message msg){
		// Text requests that arrive while tk is false are dropped without a dialog.
		if(tk){
			tk = false;
			String value = msg.getData().getString("1");
			String title = msg.getData().getString("2");
			final EditText editTextDialogValue = new EditText(BrivatoCadFilesActivity.instance);
			// A full-width layout is set only when a title is given.
			if(!TextUtils.isEmpty(title)){
				ViewGroup.LayoutParams lp =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				editTextDialogValue.setLayoutParams(lp);
			}
			editTextDialogValue.setBackgroundResource(BrivatoMResource.getIdByName(mContext, "R.drawable.roundcorner_background1"));
			editTextDialogValue.setPadding(10, 10, 10, 10);
			editTextDialogValue.setHint(mContext.getResources().getString((BrivatoMResource.getIdByName(mContext,"R.string.bjwzts"))));
			editTextDialogValue.setTextColor(Color.BLACK);
			// Existing text is prefilled so the user edits it instead of retyping it.
			if(!TextUtils.isEmpty(value)){
				editTextDialogValue.setText(value);
			}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(BrivatoCadFilesActivity.instance);
			builder.setView(editTextDialogValue);
			// An explicit title wins; with none, existing text picks the "bjwz" string and empty
			// text picks "wztu".
			if(!TextUtils.isEmpty(title)){
				builder.setTitle(title);
			}else{
				if(!TextUtils.isEmpty(value)){
					builder.setTitle(mContext.getResources().getString((BrivatoMResource.getIdByName(mContext,"R.string.bjwz"))));
				}else {
					builder.setTitle(mContext.getResources().getString((BrivatoMResource.getIdByName(mContext,"R.string.wztu"))));	
				}
			}
			
			// OK with empty trimmed input cancels the command, the same way the cancel button
			// does. Otherwise newlines are removed before onText: "ab\ncd " trims to "ab\ncd" and
			// becomes "abcd".
			builder.setPositiveButton(mContext.getResources().getString((BrivatoMResource.getIdByName(mContext,"R.string.cad_ok"))), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String value = editTextDialogValue.getText().toString().trim();
						if (TextUtils.isEmpty(value)) { // 输入文字为空，当前命令取消
							BrivatoCadFilesActivity.instance.setTipsMessageValue("");
							// The pending down point is cleared as well, so the cancelled command
							// leaves no half-placed point.
							BrivatoCadFilesActivity.instance.m_MyCADView.setDowmPoint(false);
							BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnClickCommandKeyWord(OCS_CMD.CMD_CANCEL.toInt());
						} else {
							if (value.indexOf("\n") != -1) { // 去掉 /n 换行
								value = value.replace("\n", "");
							}
							BrivatoSDK.getInstance(mContext).getJNIMethodCall().onText(value);
						}
						dialog.dismiss();
					}
			});
			
			// Cancel clears the prompt, clears the down point and sends CMD_CANCEL, the same steps
			// as OK with empty input.
			builder.setNegativeButton(mContext.getResources().getString((BrivatoMResource.getIdByName(mContext,"R.string.cad_cancel"))), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BrivatoCadFilesActivity.instance.setTipsMessageValue("");
						BrivatoCadFilesActivity.instance.m_MyCADView.setDowmPoint(false);
						BrivatoSDK.getInstance(mContext).getJNIMethodCall().OnClickCommandKeyWord(OCS_CMD.CMD_CANCEL.toInt());
						dialog.dismiss();
					}
			});
			// The dialog cannot be cancelled, so the back key or a touch outside cannot close it;
			// the engine always gets text or a cancel.
			builder.setCancelable(false);
			AlertDialog m_EditDialog = builder.create();
			m_EditDialog.show();
		}
	}
	
}
