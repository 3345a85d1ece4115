/*
 * Runs the CAD viewer screen. onCreate builds the views, the load-progress dialog and a MyCADView,
 * then openFile checks the file, hands it to the library through BrivatoCADJniWrap and calls
 * ZoomExtend. The library's callbacks reach the screen through the static instance and the public
 * methods here, which set the tips text, the keyword buttons, the layout and layer lists, the edit
 * bar and the input panel. onClick ignores every button but Back until a load succeeds. onDestroy
 * closes the document handle and clears instance only when it still points to this screen.
 */
package com.brivato.android;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.widget.BrivatoRoundProgressView;
import com.enumcmd.cn.McEditType;
import com.enumcmd.cn.OCS_CMD;
import com.enumcmd.cn.OCS_RESTULT;
import com.rensabex.MyCADView;

import java.io.File;
import java.util.Map;

/**
 * CAD viewer screen: opens the drawing named by the "fileName" extra in a MyCADView and shows what
 * the library reports through JNIMethodCall: prompts, command keywords, layouts, layers, the edit
 * bar, the input panel and the load progress.
 */
public class BrivatoCadFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The screen that the static methods act on. It is set in onCreate, and onDestroy clears it
     * only if no newer screen has replaced it.
     */
    public static BrivatoCadFilesActivity instance = null;
    /** Fonts that the open drawing names but the library could not find, one "<name>" a line. */
    public static String strFontsLostsShow = "";
    /**
     * Last value given to setControl3d. It is stored even while instance is null, but it reaches
     * the view only inside that call.
     */
    private static boolean bControl3d = false;

    public MyCADView m_MyCADView;
    /**
     * True only after LoadOcfFile returned OCS_OK. While false, onClick ignores everything but
     * Back. onDestroy resets it.
     */
    public boolean isloadOk = false;
    /** 1: the file is opened read-only, so the edit bar stays hidden. */
    public int boolCurrentOpenMode = 1;
    public View layoutProgressBar;
    public Dialog progressDialog;
    public BrivatoRoundProgressView mRoundProgressBar;
    public ImageView mainPromptProgressLeft;
    public ImageView mainPromptProgressRight;
    public Button progressBarClose;

    private BrivatoSDK mSdk;
    /**
     * Handle from WillLoadDocument. It is reset to 0 when the load fails or the document is
     * closed, and onDestroy closes it only when it is non-zero.
     */
    private long mDocHandle = 0;
    private View toolbar, cmdTableEditItem, textEditButton, inputPanel;
    private ListView cmdLayoutListView, cmdLayerListView;
    private LinearLayout commandBar;
    private TextView textTips, textInputTitle;
    private EditText editInput;

    /**
     * Looks up a resource id from its "R.type.name" string at run time through BrivatoMResource.
     * Every layout, view and string on this screen is found this way.
     */
    private int id(String name) {
        return BrivatoMResource.getIdByName(this, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mSdk = BrivatoSDK.getInstance(this);
        setContentView(id("R.layout.cadfiles_activity"));
        toolbar = findViewById(id("R.id.cadToolbar"));
        textTips = (TextView) findViewById(id("R.id.cadTextTips"));
        cmdLayoutListView = (ListView) findViewById(id("R.id.cadListLayout"));
        cmdLayerListView = (ListView) findViewById(id("R.id.cadListLayer"));
        commandBar = (LinearLayout) findViewById(id("R.id.cadCommandBar"));
        cmdTableEditItem = findViewById(id("R.id.cadEditBar"));
        textEditButton = findViewById(id("R.id.cadButtonTextEdit"));
        inputPanel = findViewById(id("R.id.cadInputPanel"));
        textInputTitle = (TextView) findViewById(id("R.id.cadTextInputTitle"));
        editInput = (EditText) findViewById(id("R.id.cadEditInput"));
        // All six buttons share this activity's onClick, which tells them apart by id.
        for (String b : new String[]{"cadButtonBack", "cadButtonFullView", "cadButtonLayout", "cadButtonLayer",
                "cadButtonTextEdit", "cadButtonInputOk"}) {
            findViewById(id("R.id." + b)).setOnClickListener(this);
        }

        // The load progress that JNIMethodCall.InitView and showProgress drive.
        layoutProgressBar = getLayoutInflater().inflate(id("R.layout.cadfiles_progress"), null);
        mRoundProgressBar = (BrivatoRoundProgressView) layoutProgressBar.findViewById(id("R.id.cadRoundProgress"));
        mainPromptProgressLeft = (ImageView) layoutProgressBar.findViewById(id("R.id.cadProgressLeft"));
        mainPromptProgressRight = (ImageView) layoutProgressBar.findViewById(id("R.id.cadProgressRight"));
        progressBarClose = (Button) layoutProgressBar.findViewById(id("R.id.cadProgressClose"));
        progressDialog = new Dialog(this);
        progressDialog.setContentView(layoutProgressBar);
        // Back and outside touches can't close the dialog; only code dismisses it, and onDestroy
        // does so if it is still showing.
        progressDialog.setCancelable(false);

        m_MyCADView = new MyCADView(this);
        m_MyCADView.setWillNotDraw(false); // a SurfaceView skips onDraw unless told otherwise
        // Only the SDK setting 1 turns single-finger moves on; any other value leaves them off.
        m_MyCADView.setSingleMove(mSdk.getSingleMove() == 1);
        ((ViewGroup) findViewById(id("R.id.cadViewContainer"))).addView(m_MyCADView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Same rule: only 1 keeps the screen on while this window is shown.
        if (mSdk.getKeepScreenOn() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A missing extra yields null, which openFile treats as a failed open.
        openFile(getIntent().getStringExtra("fileName"));
    }

    /** Loads the drawing; a file the library refuses is reported and the screen closes. */
    private void openFile(String path) {
        // A null path gives a null file and an empty title.
        File file = path == null ? null : new File(path);
        ((TextView) findViewById(id("R.id.cadTextTitle"))).setText(file == null ? "" : file.getName());
        // The path must name an existing regular file, not a folder, that isSupportFileType_Dwg
        // accepts. Otherwise nothing reaches the library and the screen closes.
        if (file == null || !file.isFile() || !mSdk.isSupportFileType_Dwg(path)) {
            failOpen();
            return;
        }
        BrivatoCADJniWrap jni = mSdk.getJNIMethodCall();
        // canWrite picks the mode: 0 for a writable file, 1 for a read-only one.
        boolCurrentOpenMode = file.canWrite() ? 0 : 1;
        // Cleared before the load so the check below reports only this drawing's missing fonts,
        // not those left over from an earlier one.
        strFontsLostsShow = "";
        jni.SetBgColor(mSdk.getBackgroundColor());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Creates the document for this view at the screen density. The returned handle is what
        // LoadOcfFile and CloseDocumented take.
        mDocHandle = jni.WillLoadDocument(m_MyCADView, dm.density, file, null, null);
        // The load gets the screen size in pixels. Any result other than OCS_OK's ordinal clears
        // the handle, so onDestroy won't close it.
        if (jni.LoadOcfFile(mDocHandle, path, dm.widthPixels, dm.heightPixels) != OCS_RESTULT.OCS_OK.ordinal()) {
            mDocHandle = 0;
            failOpen();
            return;
        }
        isloadOk = true;
        jni.ZoomExtend();
        // The toast puts the cad_fonts_missing text above the list of missing fonts.
        if (!TextUtils.isEmpty(strFontsLostsShow)) {
            mSdk.showToastPublic(getString(id("R.string.cad_fonts_missing")) + "\n" + strFontsLostsShow);
        }
    }

    /**
     * Shows cad_open_failed and finishes. onDestroy then runs with mDocHandle 0, so no document is
     * closed.
     */
    private void failOpen() {
        mSdk.showToastPublic(getString(id("R.string.cad_open_failed")));
        finish();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Back works even before a load has succeeded.
        if (vid == id("R.id.cadButtonBack")) {
            finish();
        } else if (!isloadOk) {
            return;
        } else if (vid == id("R.id.cadButtonFullView")) {
            mSdk.getJNIMethodCall().FullView();
        } else if (vid == id("R.id.cadButtonLayout")) {
            // Opening the layout list closes the layer list. showSelectLayoutBar runs only when
            // the list is now shown, with the checked row, or 0 when none is checked
            // (getCheckedItemPosition gives -1).
            if (togglePopup(cmdLayoutListView, cmdLayerListView)) {
                mSdk.getJNIInstance().showSelectLayoutBar(Math.max(0, cmdLayoutListView.getCheckedItemPosition()));
            }
        } else if (vid == id("R.id.cadButtonLayer")) {
            // Same toggle for the layer list; NotifyShowLaOperUi runs only when the list opens.
            if (togglePopup(cmdLayerListView, cmdLayoutListView)) {
                mSdk.getJNIInstance().NotifyShowLaOperUi();
            }
        } else if (vid == id("R.id.cadButtonTextEdit")) {
            // Arms the text dialog that JNIMethodCall shows when the library sends the text back.
            mSdk.getJNIInstance().tk = true;
            mSdk.getJNIMethodCall().OnClickCommand(McEditType.editText.toInt());
        } else if (vid == id("R.id.cadButtonInputOk")) {
            // Trimmed, so blank input counts as empty. Empty input cancels the command with
            // CMD_CANCEL; anything else goes to onText. The panel hides in both cases.
            String text = editInput.getText().toString().trim();
            inputPanel.setVisibility(View.GONE);
            if (TextUtils.isEmpty(text)) {
                mSdk.getJNIMethodCall().OnClickCommandKeyWord(OCS_CMD.CMD_CANCEL.toInt());
            } else {
                mSdk.getJNIMethodCall().onText(text);
            }
        }
    }

    /** Shows one list and hides the other, or hides it when it shows; true when it now shows. */
    private boolean togglePopup(View show, View other) {
        other.setVisibility(View.GONE);
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        boolean visible = show.getVisibility() != View.VISIBLE;
        show.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    public void setTipsMessageValue(String text) {
        textTips.setText(text);
        // Empty or null text hides the tips bar rather than showing a blank one.
        textTips.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public String getTipsMessageValue() {
        return textTips.getText().toString();
    }

    /** The command keywords of the running command, one button each. */
    public void setCommandButton(boolean show, Map<String, Integer> keys) {
        // Old buttons are always removed first, so each call rebuilds the bar from keys. With show
        // false the bar ends up empty and hidden.
        commandBar.removeAllViews();
        if (show) {
            // Buttons follow the map's iteration order.
            for (Map.Entry<String, Integer> key : keys.entrySet()) {
                Button button = new Button(this);
                String label = mSdk.getJNIInstance().getButtonText(key.getKey());
                // An empty or null label from getButtonText falls back to the keyword itself.
                button.setText(TextUtils.isEmpty(label) ? key.getKey() : label);
                // Copied into a final local so each button sends its own keyword code.
                final int code = key.getValue();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSdk.getJNIMethodCall().OnClickCommandKeyWord(code);
                    }
                });
                commandBar.addView(button);
            }
        }
        // The bar is also hidden when show is true but keys is empty. keys is read only when show
        // is true, so null is accepted only with show false.
        commandBar.setVisibility(show && !keys.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * These getters need a live screen, because they dereference instance without a check.
     */
    public static ListView getCmdLayoutListView() {
        return instance.cmdLayoutListView;
    }

    public static ListView getCmdLayerListView() {
        return instance.cmdLayerListView;
    }

    public static View getcmdTableEditItem() {
        return instance.cmdTableEditItem;
    }

    /** Model space allows the 3D view controls when the drawing is 3D; paper layouts do not. */
    public static void setControl3d(boolean control3d) {
        bControl3d = control3d;
        if (instance != null) {
            // use3dView is true only when control3d is true and is3DDwg reports a 3D drawing.
            instance.m_MyCADView.use3dView = bControl3d && BrivatoSDK.getInstance(instance).getJNIMethodCall().is3DDwg();
        }
    }

    /** A choice in a list is done: the lists close and the drawing shows again. */
    public void clickCanvas(View view) {
        hideToolbar(view);
    }

    /** The edit bar takes the toolbar's place. */
    public void hideToolbar() {
        // Unlike hideToolbar(View), this also hides the top toolbar.
        toolbar.setVisibility(View.GONE);
        hideToolbar(null);
    }

    /** A touch on the drawing closes the layout and layer lists. */
    public void hideToolbar(View view) {
        cmdLayoutListView.setVisibility(View.GONE);
        cmdLayerListView.setVisibility(View.GONE);
    }

    public void setTextEditShow(boolean show) {
        textEditButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The library asks for a point typed as coordinates (flag 0 closes the panel). */
    public static void AccurateInputShow(int flag, String pointStr) {
        // Does nothing when no screen exists. A null pointStr keeps the text already in the field.
        if (instance != null) {
            instance.showInputPanel(flag != 0, instance.getString(instance.id("R.string.cad_accurate_input")), pointStr);
        }
    }

    public void ShowExportImageFileView(boolean show, String defaultFN) {
        showInputPanel(show, getString(id("R.string.cad_export_image")), defaultFN);
    }

    public void ShowExportPDFFileView(boolean show, String defaultFN, String paperType, boolean init) {
        String title = getString(id("R.string.cad_export_pdf"));
        // A paper type is appended to the title in parentheses, e.g. "title (A4)". The file name
        // fills the field only when init is true; otherwise the typed text stays.
        showInputPanel(show, TextUtils.isEmpty(paperType) ? title : title + " (" + paperType + ")", init ? defaultFN : null);
    }

    /** The input panel: a title and a text that OK sends to the library as the command's input. */
    private void showInputPanel(boolean show, String title, String text) {
        inputPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        // The title is set even when hiding. Null text leaves the field's current content.
        textInputTitle.setText(title);
        if (text != null) {
            editInput.setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        if (mDocHandle != 0) {
            mSdk.getJNIMethodCall().CloseDocumented(mDocHandle);
            mDocHandle = 0;
        }
        isloadOk = false;
        m_MyCADView.releaseAll();
        // Dismissed here so the dialog's window does not outlive the activity.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
