/*
 * Draws a ring progress indicator on top of an ImageButton's image. The constructor reads colours,
 * ring width, text size, max, text visibility and style from styled attributes. setProgress stores
 * a clamped value and requests a redraw, and onDraw paints the background ring, an optional
 * percentage and then the progress arc or sector. The show methods swap the button image and make
 * the view visible, while hide removes it from layout. The other setters do not invalidate, so
 * their values appear only at the next redraw.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zalsatec.R;
import com.zalsatec.AttrResources;

public class RoundProgressBar extends ImageButton {

	private int cricleColor;
	private int cricleProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private int max;
	private int progress;
	private boolean textVisible;
	private RectF arcRect;

	/**
	 * Reused by every onDraw call, which resets its colour, style and stroke width before each
	 * drawing stage.
	 */
	private Paint paint = new Paint();

	// 0 进度条显示样式 1 扇形显示样式
	private int style = 0;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by position in AttrResources.RoundProgressBar, so indices 0 to 7
		// must follow that array's order. Each default applies when the attribute is absent.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				AttrResources.RoundProgressBar);

		// 圆环背景颜色
		cricleColor = mTypedArray.getColor(0, 0xFFFF0000);
		// 圆环进度颜色
		cricleProgressColor = mTypedArray.getColor(1, 0xFF00FF00);
		// 圆环宽度
		roundWidth = mTypedArray.getDimension(2, 5);
		// text color
		textColor = mTypedArray.getColor(3, 0xFF00FF00);
		// text size
		textSize = mTypedArray.getDimension(4, 15);
		// Setting the maximum progress of a two-color ring
		max = mTypedArray.getInteger(5, 100);
		// Set Text Display
		textVisible = mTypedArray.getBoolean(6, true);
		// Set the style
		style = mTypedArray.getInt(7, 0);

		// recycle hands the TypedArray back, so no reads may follow it.
		mTypedArray.recycle();

		// Allocated once and refilled with the ring bounds on each onDraw.
		arcRect = new RectF();
	}

	public void showWaiting() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.waiting);
	}

	public void showTransport() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.transport);
	}

	public void showPause() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.pause);
	}

	public void showPausedState() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.pause);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public int getCricleColor() {
		return cricleColor;
	}

	public int getCricleProgressColor() {
		return cricleProgressColor;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * 绘制方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/**
		 * 画最外层的大圆环
		 */
		int centre = getWidth() / 2; // 获取圆心的x坐标
		// Both centre coordinates use getWidth(), so the ring is laid out as if the view were
		// square. Half the stroke is subtracted so the stroke stays inside the view: width 100 and
		// roundWidth 5 give centre 50 and radius (int) 47.5 = 47.
		int radius = (int) (centre - roundWidth / 2); // 圆环的半径
		paint.setColor(cricleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

		/**
		 * 画进度百分比
		 */
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
		// 中间的进度百分比，先转换成float在进行除法运算，不然都为0
		int percent = (int) (((float) progress / (float) max) * 100);
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

		// Text is drawn only in style 0 and only for a nonzero percent. Progress 30 of max 200
		// gives 0.15 * 100 = 15, drawn as "15%". With max 0 the float division yields NaN, which
		// casts to 0, so no text appears.
		if (textVisible && percent != 0 && style == 0) {
			// x starts half the measured width left of centre, and the baseline drops by half the
			// text size so the digits sit near the middle.
			canvas.drawText(percent + "%", centre - textWidth / 2, centre +
					textSize / 2, paint); // 画出进度百分比
		}

		/**
		 * 画圆弧 ，画圆环的进度
		 */

		// 设置进度是实心还是空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(cricleProgressColor); // 设置进度的颜色
		// The arc uses the same circle as the background ring, so the progress overlays it
		// exactly.
		arcRect.set(centre - radius, centre - radius, centre + radius, centre
				+ radius); // 用于定义的圆弧的形状和大小的界限

		switch (style) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			// Sweep is progress * 360 / max in integer arithmetic, starting at 0 degrees (the 3
			// o'clock position) and running clockwise. Progress 30 of 200 gives 54 degrees. When
			// max is 0 the sweep is 0, which avoids dividing by zero.
			canvas.drawArc(arcRect, 0, max == 0 ? 0 : (progress * 360) / max, false, paint); // 根据进度画圆弧
			break;
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// useCenter true closes the arc through the centre, so with FILL_AND_STROKE it paints
			// a filled sector.
			canvas.drawArc(arcRect, 0, max == 0 ? 0 : (progress * 360) / max, true, paint);
			break;
		default:
			break;
		}

	}

	public void setCricleColor(int cricleColor) {
		this.cricleColor = cricleColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.cricleProgressColor = cricleProgressColor;
	}

	public void setMax(int max) {
		// max 0 is accepted; onDraw then draws no arc and no text.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above max are clamped instead of rejected, so 150 with max 100 stores 100.
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			// postInvalidate allows progress updates from a non-UI thread.
			postInvalidate();
		}

	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

}
