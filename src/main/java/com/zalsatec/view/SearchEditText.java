/*
 * Search box made of an input field, a delete button and a search button, inflated from a layout
 * into this LinearLayout. A text watcher shows the delete button while there is text and the
 * search button when the field is empty. When AppPreferences reports isFtsOpen, it also tells the
 * listener to show or dismiss the search type, and in real-time mode it runs a search on every
 * change. Enter searches with the trimmed text, and the delete button clears the field before
 * calling clean.
 */
package com.zalsatec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalsatec.R;
import com.zalsatec.util.helper.AppPreferences;

/**
 * 搜索框控件
 *
 */
public class SearchEditText extends LinearLayout {
	// 输入监听 search输入内容监听text变化   clean 输入搜索框内容被清空触发 true 实时搜索
	private SearchTypeListener searchListener = null;
	private EditText inputEdit;
	private Button deleteButton;
	private Button searchButton;
	private boolean realTimeSearch = false;

	public SearchEditText(Context context) {
		this(context, null);
	}

	@SuppressLint("ResourceAsColor")
	public SearchEditText(Context context, AttributeSet attrs) {
		// This constructor inflates the layout and wires the listeners. The one-argument
		// constructor delegates here.
		super(context, attrs);
		View contentView = LayoutInflater.from(context).inflate(R.layout.search_edittext, this, true);
		inputEdit = (EditText) contentView.findViewById(R.id.edt_input);

		deleteButton = (Button) findViewById(R.id.btn_delete);
		searchButton = (Button) findViewById(R.id.btn_search);

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				//记录输入文字，如果没有输入则不显示删除按钮
				if (s.length() > 0) {
					// Length is checked before trimming, so input made only of spaces counts as
					// text and shows the delete button.
					deleteButton.setVisibility(VISIBLE);
					searchButton.setVisibility(GONE);
					if (AppPreferences.getInstance().isFtsOpen() && searchListener != null) {
						searchListener.showSearchType(s.toString());
					}
				} else {
					deleteButton.setVisibility(GONE);
					searchButton.setVisibility(VISIBLE);
					if (AppPreferences.getInstance().isFtsOpen() && searchListener != null) {
						searchListener.dismissSearchType();
					}
				}
				//实时搜索时随输入触发搜索
				if (realTimeSearch && searchListener != null) {
					// Real-time searches pass the untrimmed text, while the Enter path uses the
					// trimmed getText().
					searchListener.search(s.toString());
				}
			}
		});

		//删除输入内容
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text runs afterTextChanged first, so the buttons swap back and, in
				// real-time mode, search("") fires before clean().
				inputEdit.setText("");
				if (searchListener != null) {
					searchListener.clean();
				}
			}
		});
		//键盘点击事件回车搜索
		inputEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter searches, and it is consumed even with no listener;
				// the key-up and all other keys pass through.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (searchListener != null) {
						searchListener.search(getText());
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 设置模式监听
	 * @param listener 搜索类型监听
	 */
	public void setSearchTypeListener(SearchTypeListener listener) {
		// The listener may stay null, since each callback site checks it first.
		this.searchListener = listener;
	}

	//设置是否实时搜索
	public void setIsRealTimeSearch(boolean realTimeSearch) {
		this.realTimeSearch = realTimeSearch;
	}

	public void setHint(String hint) {
		inputEdit.setHint(hint);
	}

	/**
	 * Surrounding whitespace is trimmed: "  abc " returns "abc".
	 */
	public String getText() {
		return inputEdit.getText().toString().trim();
	}

	/**
	 * Setting text from code also runs the text watcher, including a real-time search.
	 */
	public void setText(String text) {
		inputEdit.setText(text);
	}

	/**
	 * Takes android.text.InputType flags and passes them straight to the field.
	 */
	public void setPattern(int inputPattern) {
		inputEdit.setInputType(inputPattern);
	}

	public interface SearchTypeListener {
		void clean(); //清空内容

		void search(String text); //文字变化

		void showSearchType(String text); //显示搜索模式

		void dismissSearchType(); //消失搜索模式
	}
}
