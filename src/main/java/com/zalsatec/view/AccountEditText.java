/*
 * Compound login input: an EditText inside an inflated layout, with a clear button, a dropdown of
 * recent account names and a show-password toggle, all handled by one click method. Account
 * history lives in one of two private files chosen by the isPersonalServer flag. setDropdownState
 * loads it, saveHistory moves the current entry to the front and rewrites the file, and the popup
 * is built lazily on a dropdown click after each load. The dropdownLoaded and dropdownShowing
 * flags track the popup, and onDismiss resets the showing state whenever the window closes. A
 * separate file holds a serialized map that getPasswordMap reads.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zalsatec.R;
import com.zalsatec.model.listener2.ActionMarker;
import com.zalsatec.model.listener2.EventMarker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AccountEditText extends LinearLayout implements
        View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, ActionMarker {
    /**
     * Set only by the two-argument constructor; the file methods and createDropdown use it.
     */
    private Context context;
    private RelativeLayout cleanButton;
    private RelativeLayout dropdownButton;
    private ImageView dropdownIcon;
    private RelativeLayout showPasswordButton;
    private ImageView showPasswordIcon;
    private EditText accountInput;
    private LinearLayout inputBox;
    private PopupWindow dropdownWindow;
    private ActionMarker usernameChangeListener;
    private EventMarker passwordChangeListener;
    private OnTextChangeListener textChangeListener;
    private OnClearListener clearListener = null;
    private boolean showDropdown = false;
    /**
     * True once the popup has been built from the current history; setDropdownState clears it so
     * that the next dropdown click rebuilds the popup.
     */
    private boolean dropdownLoaded;
    /**
     * True while the popup is on screen: onClick sets it and onDismiss clears it.
     */
    private boolean dropdownShowing;
    /**
     * saveHistory keeps this list newest first and uses the same list instance that the popup
     * adapter is built on.
     */
    private ArrayList<String> accountHistory = new ArrayList<String>();
    private HashMap<String, String> passwordMap = new HashMap<String, String>();
    private boolean passwordVisible = false;

    public AccountEditText(Context context) {
        super(context);
    }

    /**
     * Inflates account_inputbox with attachToRoot true, so this view's own findViewById reaches
     * the child buttons; the box stays gray until the input gains focus.
     */
    public AccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View parentView = inflater.inflate(R.layout.account_inputbox, this, true);
        inputBox = (LinearLayout) parentView.findViewById(R.id.inputbox);
        inputBox.setBackgroundResource(R.drawable.bg_login_input_gray);
        accountInput = (EditText) parentView.findViewById(R.id.account_input);
        cleanButton = (RelativeLayout) findViewById(R.id.clean);
        dropdownButton = (RelativeLayout) findViewById(R.id.dropdown);
        dropdownIcon = (ImageView) findViewById(R.id.iv_dropdown);
        showPasswordButton = (RelativeLayout) findViewById(R.id.show_password);
        showPasswordIcon = (ImageView) findViewById(R.id.iv_show_password);
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Uses the raw length, so whitespace alone shows the clear button, while the focus
                // handler checks the trimmed getText(); for example, "  " shows it here but not
                // when focus is gained.
                if (arg0.length() > 0) {
                    cleanButton.setVisibility(VISIBLE);

                } else {
                    cleanButton.setVisibility(GONE);

                }
                // Runs on every edit and receives the untrimmed text.
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged2(arg0.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

        });

        accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus turns the box blue and shows the clear button only for non-blank
                // text; losing focus hides the button and returns the box to gray.
                if (hasFocus) {
                    if (getText().length() > 0) {
                        cleanButton.setVisibility(VISIBLE);
                    }
                    inputBox.setBackgroundResource(R.drawable.bg_login_input_blue);
                } else {
                    cleanButton.setVisibility(GONE);
                    inputBox.setBackgroundResource(R.drawable.bg_login_input_gray);
                }
            }
        });

        cleanButton.setOnClickListener(this);
        dropdownButton.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
    }

    /**
     * With true, history is reloaded for the given server type, any old popup is dropped and
     * dropdownLoaded is cleared; the arrow appears only when the history is non-empty. With false,
     * the arrow is hidden and the show-password toggle is shown instead.
     */
    public void setDropdownState(boolean showDropdown, boolean isPersonalServer) {
        this.showDropdown = showDropdown;
        if (this.showDropdown) {
            accountHistory = loadHistory(isPersonalServer);
            if (dropdownWindow != null) {
                dropdownWindow.dismiss();
                dropdownWindow = null;
            }
            dropdownLoaded = false;
            if (accountHistory.size() > 0) {
                dropdownButton.setVisibility(VISIBLE);
            } else {
                dropdownButton.setVisibility(GONE);
            }
        } else {
            dropdownButton.setVisibility(GONE);
            showPasswordButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides both the dropdown arrow and the show-password toggle; the clear button keeps following
     * the text and focus.
     */
    public void hideAccessories() {
        dropdownButton.setVisibility(GONE);
        showPasswordButton.setVisibility(GONE);
    }

    /**
     * The popup copies the input's width at build time, which is 0 if the view has not been laid
     * out yet. The popup is focusable and dismissible by outside touches, and every close reaches
     * onDismiss.
     */
    private PopupWindow createDropdown(ArrayList<String> accounts) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.account_dropdown_item, accounts);
        ListView listview = new ListView(context);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        int width = accountInput.getWidth();
        PopupWindow window = new PopupWindow(listview, width,
                LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.view_bg));
        window.setOnDismissListener(this);
        return window;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        accountInput.setOnKeyListener(listener);
    }

    public void setHint(int resId) {
        accountInput.setHint(resId);
    }

    public void setHint(String hint) {
        accountInput.setHint(hint);
    }

    /**
     * Trims leading and trailing whitespace, unlike saveHistory, which stores the raw text.
     */
    public String getText() {
        return accountInput.getText().toString().trim();
    }

    public void setText(String text) {
        accountInput.setText(text);
    }

    /**
     * Passes an InputType value that replaces the input's whole input type.
     */
    public void setPattern(int pattern) {
        accountInput.setInputType(pattern);
    }

    public void setLeftCompoundDrawable(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // 提供一定界定尺寸
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        // 设置drawableLeft
        accountInput.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Any failure, such as a missing file on first use or content that is not a list of strings,
     * is caught and printed, so the caller gets whatever was collected so far, usually an empty
     * list. Null and empty names are skipped.
     */
    private ArrayList<String> loadHistory(Boolean isPersonalServer) {
        ArrayList<String> history = new ArrayList<String>();
        ObjectInputStream input = null;
        try {
            FileInputStream fis;
            if (isPersonalServer)
                fis = context.openFileInput("account.obj");
            else
                fis = context.openFileInput("entaccount.obj");
            input = new ObjectInputStream(fis);
            ArrayList<String> list = (ArrayList<String>) input.readObject();
            for (String account : list) {
                if (!TextUtils.isEmpty(account)) {
                    history.add(account);
                }
            }
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                    e.printStackTrace();
                }
            }
        }

        return history;
    }

    /**
     * Reads password.obj; on any failure the fresh empty map built here is returned. This local
     * variable shadows the passwordMap field, which the method leaves untouched.
     */
    public HashMap<String, String> getPasswordMap() {
        HashMap<String, String> passwordMap = new HashMap<String, String>();
        ObjectInputStream input = null;
        try {
            FileInputStream fis;

            fis = context.openFileInput("password.obj");
            input = new ObjectInputStream(fis);
            passwordMap = (HashMap<String, String>) (input.readObject());
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                    e.printStackTrace();
                }
            }
        }

        return passwordMap;
    }

    /**
     * Moves the raw text to the front after removing an earlier copy, so names stay unique, then
     * drops the last entry when the size passes five. Example: from [a,b,c,d,e], saving c gives
     * [c,a,b,d,e], and saving f gives [f,a,b,c,d,e], which loses e. An empty name is stored too,
     * but loadHistory skips it on the next read.
     */
    public void saveHistory(boolean isPersonalServer) {
        String accountName = accountInput.getText().toString();
        accountHistory.remove(accountName);
        accountHistory.add(0, accountName);
        int size = accountHistory.size();
        if (size > 5) {
            accountHistory.remove(size - 1);
        }
        ObjectOutputStream output = null;
        try {
            FileOutputStream fos;
            // MODE_PRIVATE overwrites the file, so afterwards it holds only this list; write
            // failures are swallowed and the in-memory list stays updated.
            if (isPersonalServer)
                fos = context.openFileOutput("account.obj",
                        Context.MODE_PRIVATE);
            else
                fos = context.openFileOutput("entaccount.obj",
                        Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fos);
            output.writeObject(accountHistory);
        } catch (Exception e) {
            // ignore
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs for every close of the popup, whether from an outside tap, a list pick or a second
     * arrow click, so the flag and the arrow icon are reset in one place.
     */
    @Override
    public void onDismiss() {
        dropdownShowing = false;
        dropdownIcon.setImageResource(R.drawable.drop_down);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes accountHistory directly because the adapter was built on that same
        // list; dismissing the window then goes through onDismiss.
        accountInput.setText(accountHistory.get(position));
        dropdownWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        // After the popup exists, each arrow click alternates between showing it below the input,
        // shifted up 5 pixels, and dismissing it; with no history, no popup exists and the click
        // does nothing.
        if (v.getId() == R.id.dropdown) {
            // The popup is built once per history load, so later history changes are not shown in it.
            if (null != accountHistory && accountHistory.size() > 0
                    && !dropdownLoaded) {
                dropdownLoaded = true;
                dropdownWindow = createDropdown(accountHistory);
            }
            if (dropdownWindow != null) {
                if (!dropdownShowing) {
                    dropdownWindow.showAsDropDown(accountInput, 0, -5);
                    dropdownShowing = true;
                    dropdownIcon.setImageResource(R.drawable.drop_up);
                } else {
                    dropdownWindow.dismiss();
                }
            }
        } else if (v.getId() == R.id.clean) {
            // Clearing the text fires afterTextChanged, which hides the clear button, before the
            // clear listener runs.
            this.setText("");
            if (clearListener != null) {
                clearListener.onClear();
            }
        } else if (v.getId() == R.id.show_password) {
            // Switches between masked and plain text, moves the cursor back to the end after the
            // transformation change, and flips the icon to match the new state.
            if (passwordVisible) {
                accountInput
                        .setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                accountInput.setSelection(accountInput.getText().length());
                showPasswordIcon.setImageResource(R.drawable.icon_show_password_close);
            } else {
                accountInput
                        .setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                accountInput.setSelection(accountInput.getText().length());
                showPasswordIcon.setImageResource(R.drawable.icon_show_password_open);
            }
            passwordVisible = !passwordVisible;
        }
    }

    /**
     * One-way form of the toggle: it reveals the text if hidden and does nothing if the text is
     * already visible.
     */
    public void showPassword() {
        if (!passwordVisible) {
            accountInput
                    .setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
            accountInput.setSelection(accountInput.getText().length());
            showPasswordIcon.setImageResource(R.drawable.icon_show_password_open);
            passwordVisible = !passwordVisible;
        }
    }

    public void setOnUsernameChangeListener(ActionMarker listener) {
        usernameChangeListener = listener;
    }

    public void setOnPasswordChangeListener(EventMarker listener) {
        passwordChangeListener = listener;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public interface OnClearListener {
        public void onClear();
    }

    public interface OnTextChangeListener {
        void onTextChanged2(String text);
    }

}
