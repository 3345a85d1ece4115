/*
 * Keeps a most-recent-first list of search words that is loaded from and saved to Params as one
 * comma-joined string, and offers it as this field's autocomplete dropdown. initWidget must be
 * called first, since it sets the activity, the Params and the adapter that addSearchWord relies
 * on. Pressing Enter calls the registered listener, and focusing the field opens the dropdown.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.zalsatec.tools.Params;

import java.util.ArrayList;
import java.util.List;

public class SearchEdit extends AutoCompleteTextView {

	private static final String TAG = "SearchEdit";
	private boolean mDebug = false;
	private Activity mActivity;
	private Params mParams;
	private List<String> mSearchWord = new ArrayList<String>();
	private OnSearchListener mListener = null;
	private ArrayAdapter<String> mAdapter = null;

	public SearchEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnSearchListener {
		void search();
	}

	public void initWidget(Activity activity, Params params) {
		mActivity = activity;
		mParams = params;
		loadSearchWord();
		setTextColor(0xff111111);
		setHintTextColor(0xff555555);
		mActivity.getLayoutInflater();
		// Threshold 1 below makes suggestions filter from the first typed character.
		mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, mSearchWord);
		setAdapter(mAdapter);
		setThreshold(1);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					((SearchEdit) view).showDropDown();
				}
			}

		});
		setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only Enter's key-down triggers the search, so one press calls search() once.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mListener != null)
						mListener.search();
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a tap on the right padding area (clear icon) empties the field
		if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getTotalPaddingRight()) {
			this.setText("");
		}
		return super.onTouchEvent(event);
	}

	private void loadSearchWord() {
		String search = mParams.getSearch();
		// Empty pieces are skipped, so "a,,b" loads as [a, b] with no blank suggestion.
		String[] array = search.split(",");
		for (int i = 0; i < array.length; ++i) {
			if (array[i].equals("") == false) {
				mSearchWord.add(array[i]);
			}
		}
		if (mDebug) {
			Log.d(TAG, "loadSearchWord(), " + search);
		}
	}

	public void addSearchWord(String addText) {
		// A word already in the list returns early, keeping its current position and skipping the
		// save.
		for (int i = 0; i < mSearchWord.size(); ++i) {
			String key = mSearchWord.get(i);
			if (addText.equals(key)) {
				return;
			}
		}
		// Once ten words are held, index 9 is dropped before the new word goes to index 0, so
		// adding keeps the list at ten.
		if (mSearchWord.size() >= 10) {
			mSearchWord.remove(9);
		}
		mSearchWord.add(0, addText);
		// The adapter is rebuilt over the same list so the dropdown shows the new order.
		mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, mSearchWord);
		setAdapter(mAdapter);
		saveSearchWord();
	}

	private void saveSearchWord() {
		// A comma follows every entry except the list's last, e.g. [x, y] saves as "x,y".
		int count = mSearchWord.size() > 10 ? 10 : mSearchWord.size();
		String saveText = "";
		for (int i = 0; i < count; ++i) {
			String key = mSearchWord.get(i);
			saveText += key;
			if (i != mSearchWord.size() - 1) {
				saveText += ",";
			}
		}
		if (mDebug) {
			Log.d(TAG, "saveSearchWord(), " + saveText);
		}
		mParams.setSearch(saveText);
	}

	/**
	 * With null, Enter is still consumed but nothing is searched.
	 */
	public void SetOnSearchListener(OnSearchListener listener) {
		mListener = listener;
	}

}
