/*
 * Placeholder for empty content: an image, a text and a button from the empty_viewr layout,
 * centred inside this RelativeLayout. The constructor reads the EmptyView styleable attributes by
 * index and applies each one only when it is present. Setters change the parts later. Click
 * listeners go to the button, not to the whole view.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;

public class EmptyView extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;
    private Button button;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.empty_viewr, null);
        // -2 is WRAP_CONTENT for both sides, and rule 13 centres the inflated layout in this view.
        LayoutParams params = new LayoutParams(-2, -2);
        params.addRule(13);
        this.addView(view, params);
        // Indexes 0 to 3 are positions in R.styleable.EmptyView: drawable, text, button text, and
        // whether to hide the button, which defaults to false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        Drawable drawable = ta.getDrawable(0);
        CharSequence text = ta.getText(1);
        CharSequence buttonText = ta.getText(2);
        boolean buttonHide = ta.getBoolean(3, false);
        // Recycled once all values are read; the array must not be used after this.
        ta.recycle();
        this.imageView = (ImageView)this.findViewById(R.id.imageView);
        this.textView = (TextView)this.findViewById(R.id.textView);
        this.button = (Button)this.findViewById(R.id.button);
        if(drawable != null) {
            this.imageView.setImageDrawable(drawable);
        }

        if(!TextUtils.isEmpty(text)) {
            this.textView.setText(text);
        }

        if(!TextUtils.isEmpty(buttonText)) {
            this.button.setText(buttonText);
        }

        if(buttonHide) {
            this.button.setVisibility(GONE);
        }

        // Being clickable, this view takes touches on its empty area instead of passing them to
        // views behind it.
        this.setClickable(true);
    }

    /**
     * Toggles visibility, not the enabled state, and getButtonEnability reads that same visibility
     * back.
     */
    public void setButtonEnable(boolean enabled) {
        if(enabled) {
            this.button.setVisibility(VISIBLE);
        } else {
            this.button.setVisibility(GONE);
        }

    }

    public boolean getButtonEnability() {
        return this.button.getVisibility() == VISIBLE;
    }

    public void setButtonText(CharSequence text) {
        this.button.setText(text);
    }

    public void setDrawable(int resId) {
        this.imageView.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.button.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        this.textView.setText(text);
    }

    public void setText(int resId) {
        this.textView.setText(resId);
    }

    /** Lays the view out again after its texts or visibility changed. */
    public void refresh() {
        requestLayout();
        invalidate();
    }
}
