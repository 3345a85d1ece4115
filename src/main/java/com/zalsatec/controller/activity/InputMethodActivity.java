/*
 * Base screen that hides the soft keyboard when a touch starts outside the focused text field, by
 * checking each press in dispatchTouchEvent against that field's bounds in the window.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalsatec.controller.BaseActivity;

/***
 * 任何一个带有输入框的activity都应该继承自该类 可以在点击空白区域影藏输入法键盘
 */
public class InputMethodActivity extends BaseActivity {
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a press (ACTION_DOWN) can hide the keyboard; the event then goes through the normal
        // dispatch, so the touched view still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Example: a field at (100, 200) of size 300 by 50 keeps the keyboard for presses with 100
        // < x < 400 and 200 < y < 250. The bounds are strict, so a press exactly on an edge hides
        // the keyboard. Focus on a view that is not a text field never hides it.
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

}
