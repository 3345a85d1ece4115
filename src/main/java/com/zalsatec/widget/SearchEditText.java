package com.zalsatec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalsatec.R;

/**
 * Search box made from the search_edittext layout: a text field plus delete and search buttons.
 * The constructor that takes attributes inflates the layout and sets these fields; the one-argument
 * constructor delegates to it.
 */
public class SearchEditText extends LinearLayout {

	Button deleteButton;
	EditText editText;
	Button searchButton;
	SearchListener listener = null;

	public SearchEditText(Context context) {
		this(context, null);
	}

	@SuppressLint("ResourceAsColor")
    public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// With attachToRoot true the children are added to this layout, so findViewById on this
		// finds the buttons.
		View view = LayoutInflater.from(context).inflate(R.layout.search_edittext, this, true);
		editText = ((EditText) view.findViewById(R.id.edt_input));

		deleteButton = (Button) (findViewById(R.id.btn_delete));
		searchButton = (Button) (findViewById(R.id.btn_search));
		editText.addTextChangedListener(new SearchTextWatcher(SearchEditText.this));
		deleteButton.setOnClickListener(new ClearClickListener(this));
		editText.setOnKeyListener(new SearchKeyListener(this));
	}

	public void setSearchListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Leading and trailing whitespace is removed from the returned text.
	 */
	public String getText() {
		return editText.getText().toString().trim();
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setPattern(int inputType) {
		editText.setInputType(inputType);
	}

	public void setText(String text) {
		editText.setText(text);
	}
}
