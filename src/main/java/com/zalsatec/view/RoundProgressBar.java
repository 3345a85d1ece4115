/*
 * Draws a progress ring on top of an image button: a full base circle, an optional percentage in
 * the middle, and an arc or filled sector that sweeps clockwise from the right in proportion to
 * progress/max. Colours, sizes, max, text visibility and style are read from styled attributes by
 * index, with defaults. setProgress triggers a redraw from any thread. The show* and setState*
 * methods only swap the button image or hide the view, one per state of a transfer task.
 */
package com.zalsatec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zalsatec.R;

/**
 * 自定义圆形按钮进度条
 */
public class RoundProgressBar extends ImageButton {
	private Paint paint = new Paint(); // 画笔
	private int circleColor;// 圆环颜色
	private int circleProgressColor; // 圆环进度颜色
	private int textColor; // 中间进度百分比的字符串的颜色
	private float textSize; // 中间进度百分比的字符串的字体
	private float roundWidth; // 圆形颜色宽度
	private int max; // 最大进度
	private int progress; // 当前进度
	private boolean textVisible; // 是否显示中间的进度
	/**
	 * 0 draws a ring and the percentage, 1 a filled sector without text; any other value draws
	 * only the base circle.
	 */
	private int style = 0; // 风格

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 初始化属性
	 * 
	 * @param context context
	 * @param attrs attributes
	 * @param defStyle style
	 */
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 获取自定义控件的属性
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		// 获取自定义属性和默认值
		circleColor = mTypedArray.getColor(1, Color.RED);
		circleProgressColor = mTypedArray.getColor(2,
				Color.GREEN);
		textColor = mTypedArray.getColor(5, Color.GREEN);
		textSize = mTypedArray.getDimension(7, 15);
		roundWidth = mTypedArray.getDimension(3, 5);
		max = mTypedArray.getInteger(0, 100);
		textVisible = mTypedArray.getBoolean(6, true);
		style = mTypedArray.getInt(4, 0);
		mTypedArray.recycle();
		oval = new RectF();
	}

	/**
	 * Reused across draws; onDraw sets it to the ring's bounds each time.
	 */
	private RectF oval;

	/**
	 * Both centre coordinates come from the width, so the ring is laid out for a square view. The
	 * radius subtracts half the stroke so the stroke stays inside the bounds: a width of 100 with
	 * roundWidth 5 gives centre 50 and radius 47.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int center = getWidth() / 2; // 获取圆心的x坐标
		int radius = (int) (center - roundWidth / 2); // 圆环的半径
		paint.setColor(circleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(center, center, radius, paint); // 画出圆环
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
		// Example: progress 30 of max 120 gives 25%. With max and progress both 0, the float
		// division gives NaN, which casts to 0, so no text is drawn.
		int percent = (int) (((float) progress / (float) max) * 100); // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
		// Text is skipped at 0% and in the filled style.
		if (textVisible && percent != 0 && style == 0) {
			canvas.drawText(percent + "%", center - textWidth / 2, center + textSize / 2, paint); // 画出进度百分比
		}
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(circleProgressColor); // 设置进度的颜色
		oval.set(center - radius, center - radius, center + radius, center
				+ radius); // 用于定义的圆弧的形状和大小的界限
		switch (style) {
		case 0: // 圆环
			paint.setStyle(Paint.Style.STROKE);
			// Integer sweep angle: progress 30 of 120 gives 90 degrees. The max check avoids
			// dividing by zero.
			canvas.drawArc(oval, 0, max == 0 ? 0 : 360 * progress / max, false,
					paint); // 根据进度画圆弧
			break;
		case 1: // 实心
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawArc(oval, 0, max == 0 ? 0 : 360 * progress / max, true, paint); // 根据进度画圆弧
			break;
		}
	}

	/**
	 * 设置进度的最大值
	 *
	 * @param max setting max
	 */
	public void setMax(int max) {
		// Zero is accepted, and onDraw then draws no arc. Changing max neither clamps the current
		// progress nor redraws.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 设置进度，刷新界面调用postInvalidate()能在非UI线程刷新
	 * 
	 * @param progress setting progress
	 */
	public void setProgress(int progress) {
		// Negative values throw, and values above max are clamped to it, so with max 100 a call
		// with 150 stores 100.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public int getCricleColor() {
		return circleColor;
	}

	/**
	 * The colour and size setters store the value without redrawing; it shows at the next draw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	/**
	 * Each state method makes the view visible before switching the image, so a view hidden by
	 * hide() reappears.
	 */
	public void showWaiting() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.waiting);
	}

	public void showTransport() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.transport);
	}

	public void showPaused() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.pause);
	}

	public void showPausing() {
		setVisibility(View.VISIBLE);
		setImageResource(R.drawable.pause);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** Task states shown by the transfer rows: an icon each, none once complete. */
	public void setStateWaiting() { showWaiting(); }

	public void setStateRunning() { showTransport(); }

	public void setStatePaused() { showPaused(); }

	/**
	 * Errors reuse the paused icon.
	 */
	public void setStateError() { showPaused(); }

	public void setStateComplete() { hide(); }

}
