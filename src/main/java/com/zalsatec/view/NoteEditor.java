package com.zalsatec.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.image.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoteEditor extends WebView {
    private String html;
    private String url;
    /**
     * One more than the highest IMAGE_<n> index seen so far. The page sets it through
     * onGetImageSuffixCount, and onInitImagesList raises it.
     */
    private int nextImageSuffix;
    private AttributeSet attributes;
    private Activity activity;
    /**
     * Becomes true only when the finished page url matches the one given to setUrl. While it is
     * false, executeScript queues scripts instead of running them.
     */
    private boolean ready = false;
    /**
     * Static, so one thread serves every editor instance. A task still polling for one page blocks
     * all later tasks, which keeps scripts in the order they were issued.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextChangeListener textChangeListener;
    private DecorationChangeListener decorationChangeListener;
    private InitialLoadListener initialLoadListener;
    private StateChangeListener stateChangeListener;
    private PopupWindow popupWindow;

    final class JsBridge {
        @android.webkit.JavascriptInterface
        public void onInitImagesList(final String[] paramSrcs, final String[] paramAlts) {
            Log.e("jsCallback", "onInitImagesList list images count: " + paramSrcs.length);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < paramSrcs.length; ++index) {
                        final String paramSrc = paramSrcs[index];
                        final String paramAlt = paramAlts[index];
                        FileEntity entity = parseFileEntity(paramAlts[index]);
                        String downPosition = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
                        // An image whose alt is blank is skipped entirely, so its suffix is never
                        // counted either.
                        if (entity == null) {
                            continue;
                        }
                        // For example, position "/d", pathType "x" and path "/a.png" give
                        // "/d/x/a.png". prepareEditorFile builds the same path.
                        String localPath = downPosition + "/" + entity.pathType + entity.path;
                        // Every image first shows the loading picture. It is then replaced by the
                        // local file, or by the result of the thumbnail load.
                        updateImage(paramSrc, "./loading.gif", paramAlt);
                        File imgFile = new File(localPath);
                        // Canonical paths are compared, so a path whose ".." parts resolve outside
                        // the download folder counts as not downloaded and goes to the thumbnail
                        // loader instead.
                        boolean downloaded = isInsideFolder(new File(downPosition), imgFile)
                                && imgFile.exists() && imgFile.isFile();
                        if (downloaded) {
                            localPath = "file://" + localPath;
                            updateImage(paramSrc, localPath, paramAlt);
                        } else {
                            // This callback may arrive after the loop has ended. It uses the
                            // captured paramSrc and paramAlt, and shows the failure picture for
                            // any mode other than LOAD_SUCCESS.
                            ImageLoader.loadThumbnail(activity, entity, 4, NoteEditor.this, new ImageLoader.DrawableCallback() {
                                @Override
                                public void onDrawableLoaded(int mode, String url, Drawable drawable) {
                                    if (mode == AppConstants.LOAD_SUCCESS) {
                                        updateImage(paramSrc, url, paramAlt);
                                    } else {
                                        updateImage(paramSrc, "./loading_image_failed.png", paramAlt);
                                    }
                                }
                            });
                        }

                        int imageSuffix = parseImageIndex(paramSrc);
                        // For example, "IMAGE_7" with nextImageSuffix at 5 raises it to 8. A lower
                        // index leaves it unchanged.
                        if (imageSuffix >= nextImageSuffix) {
                            nextImageSuffix = imageSuffix+1;
                        }
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void onImageClicked(String src, String[] paramSrcs) {
            Log.e("jsCallback", "clicked image: " + src);
            ArrayList<FileEntity> entities = new ArrayList<>();
            int currentIndex = 0;
            Log.e("jsCallback", "images count: " + paramSrcs.length);
            for (int i = 0; i < paramSrcs.length; i++) {
                Log.e("jsCallback", "images source " + i + ": " + paramSrcs[i]);
                if (StringUtils.isEmpty(paramSrcs[i].trim())) {
                    continue;
                }
                if (paramSrcs[i].equals(src)) {
                    currentIndex = i;
                }
                FileEntity entity = parseFileEntity(paramSrcs[i]);
                if (entity != null) {
                    entities.add(entity);
                }
            }
            if (StringUtils.isEmpty(src.trim())) {
                currentIndex = 0;
            }
            if (entities.size() > 0) {
                // The selection is stored in FileSelectionHolder before PreviewPhotoActivity
                // starts, which is how the list reaches the preview screen.
                FileSelectionHolder.setSelection(entities, currentIndex);
                Intent intent = new Intent(activity, PreviewPhotoActivity.class);
                intent.putExtra("is_note_preview", true);
                activity.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void onGetImageSuffixCount(String returnValue) {
            Log.e("jsCallback", "next image suffix: " + returnValue);
            // Expects a plain decimal string. Anything else throws NumberFormatException.
            nextImageSuffix = Integer.parseInt(returnValue);
        }

        /**
         * Parses "key=value&key=value", for example "path=/a.png&neid=12" gives path "/a.png", a
         * name from FileUtils.getFileName and neid 12. Returns null for null or blank input. Pairs
         * with no "=" and unknown keys are ignored, and values are not URL-decoded.
         */
        public FileEntity parseFileEntity(String asValue) {
            FileEntity entity = null;
            if (asValue != null && !StringUtils.isEmpty(asValue.trim())) {
                entity = new FileEntity();
                String[] values = asValue.trim().split("&");
                for (String v : values) {
                    // A value that contains "=" keeps only the text before its first "=", because
                    // only properties[1] is read.
                    String[] properties = v.split("=");
                    if (properties.length == 1) {
                        continue;
                    }
                    if ("path".equals(properties[0])) {
                        entity.path = properties[1];
                        entity.name = FileUtils.getFileName(entity.path);
                    }
                    if ("path_type".equals(properties[0])) {
                        entity.pathType = properties[1];
                    }
                    if ("neid".equals(properties[0])) {
                        // A neid that is not numeric throws NumberFormatException and aborts the
                        // whole parse.
                        entity.neid = Integer.parseInt(properties[1]);
                    }
                    if ("prefix_neid".equals(properties[0])) {
                        entity.prefixNeid = properties[1];
                    }
                    if ("from".equals(properties[0])) {
                        entity.from = properties[1];
                    }
                    if ("rev".equals(properties[0])) {
                        entity.rev = properties[1];
                    }
                    if ("hash".equals(properties[0])) {
                        entity.hash = properties[1];
                    }
                }
            }
            return entity;
        }

        /**
         * Strips the first six characters without checking them. "IMAGE_12" gives 12.
         */
        public int parseImageIndex(String src) {
            src = src.substring("IMAGE_".length());
            return Integer.parseInt(src);
        }
    }

    public static enum EditorStyle {
        /**
         * handleStateCallback matches these names as substrings of the upper-cased state text.
         */
        BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, H1, H2, H3, H4, H5, H6;
    }

    public static interface TextChangeListener {
        void onTextChanged(String text);
    }

    public static interface DecorationChangeListener {
        /**
         * Receives the upper-cased state text together with the styles found in it.
         */
        void onDecorationChanged(String text, List<EditorStyle> types);
    }

    public static interface InitialLoadListener {
        /**
         * Called after every page load, with whether that load made the editor ready.
         */
        void onPageReady(boolean ready);
    }

    public static interface StateChangeListener {
        void onStateChanged(String text);
    }

    public NoteEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, or this cast throws. The activity is later used for the
        // UI thread, assets, the files directory and starting the preview screen.
        activity = (Activity) context;
        // Kept so that setUrl can read android:gravity once the page is loading.
        this.attributes = attrs;
    }

    public NoteEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NoteEditor(Context context) {
        this(context, null);
    }

    /**
     * Must be called to initialize the component.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setUrl(String url) {
        this.url = url;
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl, so the page can call it from its first load.
        addJavascriptInterface(new JsBridge(), "nativeonclicklistener");
        // Both requests run before ready is set, so they are queued and reach the page only after
        // onPageFinished. The answers come back through JsBridge.
        getNextSuffix();
        loadImagesList();
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setDefaultTextEncodingName("utf-8");
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any other url finishing, or a later load, sets ready back to false, and new
                // scripts then queue again.
                ready = url.equalsIgnoreCase(NoteEditor.this.url);
                Log.e("NoteEditor", "Ready to edit: " + ready);
                if (initialLoadListener != null) {
                    initialLoadListener.onPageReady(ready);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, even one handled normally below, dismisses the popup first.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                String decode = null;
                try {
                    decode = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                if (TextUtils.indexOf(url, "re-callback://") == 0) {
                    handleTextCallback(decode);
                    return true;
                } else if (TextUtils.indexOf(url, "re-state://") == 0) {
                    handleStateCallback(decode);
                    return true;
                } else if (TextUtils.indexOf(url, "re-update-callback://") == 0) {
                    handleUpdateCallback(decode);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        loadUrl(url);
        // ready is still false here, so the alignment scripts are queued behind the two calls
        // above.
        applyGravityAlignment(activity, attributes);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // A null connection is returned as is, so no input method attaches.
        if (ic == null) {
            return null;
        }
        return new CommitInputConnection(ic, this, false);
    }

    /**
     * Sends commitText straight to the wrapped connection. All other calls go through
     * InputConnectionWrapper.
     */
    class CommitInputConnection extends InputConnectionWrapper {
        private InputConnection connection;

        public CommitInputConnection(InputConnection target, View view, boolean mutable) {
            super(target, mutable);
            connection = target;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return connection.commitText(text, newCursorPosition);
        }
    }

    /**
     * 读取 assets 中的文本文件
     */
    private String readAssetText(String fileName) {
        // Reads the whole asset and ends every line with "\n", so "\r\n" becomes "\n" and a last
        // line without a newline gets one. A missing asset prints its stack trace and yields "".
        // Bytes are decoded with the platform default charset.
        String returnValue = "";
        InputStream is = null;
        try {
            is = activity.getAssets().open(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String str;
                    while ((str = br.readLine()) != null) {
                        returnValue += str + "\n";
                    }
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    public void prepareEditorFile(FileEntity entity, int nextSuffix) {
        String head = readAssetText("editor_head");
        // The div carries the current suffix as nextimagesuffix, so the page can keep numbering
        // images from there after a reload.
        String divContent = "<div id= \"editor\" contentEditable=\"true\" nextimagesuffix=\""+nextSuffix+"\" lenovoversion=\"1.0\">";
        String tail = readAssetText("editor_tail");
        // html is whatever was last set or reported, so it should be brought up to date before
        // this is called.
        String resultContent = head + divContent + html + tail;
        String dataNoteFilePath = activity.getFilesDir() + "/editor.html";
        FileUtils.writeStringToFile(dataNoteFilePath, resultContent);
        String currentPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + entity.pathType + entity.path;
        // The page is written to the app files directory first and then copied over the note's
        // download path, the same path onInitImagesList reads.
        FileUtils.copyFile(dataNoteFilePath, currentPath);
        // The hash is taken from the copied file and stored on the caller's entity, which the
        // caller then sees changed.
        entity.hash = FileHasher.hashFile(new File(currentPath));
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(DecorationChangeListener listener) {
        decorationChangeListener = listener;
    }

    public void setOnInitialLoadListener(InitialLoadListener listener) {
        initialLoadListener = listener;
    }

    public void setOnStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    private void handleTextCallback(String text) {
        // The prefix holds no regex metacharacters, so replaceFirst removes it literally.
        html = text.replaceFirst("re-callback://", "");
        if (textChangeListener != null) {
            textChangeListener.onTextChanged(html);
        }
    }

    private void handleUpdateCallback(String text) {
        // Stores the content without notifying textChangeListener.
        html = text.replaceFirst("re-update-callback://", "");
    }

    private void handleStateCallback(String text) {
        // For example, "bold,h2" becomes "BOLD,H2", which gives [BOLD, H2]. Both listeners receive
        // the upper-cased text.
        text = text.replaceFirst("re-state://", "").toUpperCase(Locale.ENGLISH);
        List<EditorStyle> states = new ArrayList<EditorStyle>();
        for (EditorStyle type : EditorStyle.values()) {
            if (TextUtils.indexOf(text, type.name()) != -1) {
                states.add(type);
            }
        }

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(text);
        }

        if (decorationChangeListener != null) {
            decorationChangeListener.onDecorationChanged(text, states);
        }
    }

    private void applyGravityAlignment(Context context, AttributeSet attrs) {
        int[] set = {
                android.R.attr.gravity
        };

        TypedArray typedArray = context.obtainStyledAttributes(attrs, set);
        // Returns -1 when the attribute is absent, which matches no case. Only exact single values
        // match: a combination such as LEFT|TOP runs nothing, while CENTER runs both of its
        // scripts.
        int gravity = typedArray.getInt(0, -1);
        switch (gravity) {
            case Gravity.LEFT:
                executeScript("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.RIGHT:
                executeScript("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.TOP:
                executeScript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.BOTTOM:
                executeScript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            case Gravity.CENTER_VERTICAL:
                executeScript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            case Gravity.CENTER_HORIZONTAL:
                executeScript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.CENTER:
                executeScript("javascript:RE.setVerticalAlign(\"middle\")");
                executeScript("javascript:RE.setTextAlign(\"center\")");
                break;
        }
        typedArray.recycle();
    }

    public void onEditorReady(boolean editMode) {
        executeScript("javascript:RE.disableEditable();");
    }

    public void setHtml(String contents) {
        // null is treated as empty content.
        if (contents == null) {
            contents = "";
        }
        try {
            // URL-encoding keeps quotes and line breaks from ending the JavaScript string literal.
            // Note that spaces become "+".
            executeScript("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            // No handling
        }
        // Stored at once, even if the script is still queued.
        html = contents;
    }

    public String getHtml() {
        return html;
    }

    public void setEditorFontColor(int color) {
        String hex = colorToHex(color);
        executeScript("javascript:RE.setBaseTextColor('" + hex + "');");
    }

    public void setEditorFontSize(int px) {
        executeScript("javascript:RE.setBaseFontSize('" + px + "px');");
    }

    public void setFontSize(int size) {
        executeScript("javascript:RE.setFontSize('" + size + "');");
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Also applies the same values to the page in px, so the view and the page content stay in
        // step.
        executeScript("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" + bottom
                + "px');");
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        // still not support RTL.
        setPadding(start, top, end, bottom);
    }

    public void setEditorBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resId) {
        Bitmap bitmap = FileUtils.decodeBitmapResource(getContext(), resId);
        String base64 = FileUtils.bitmapToBase64(bitmap);
        // The bitmap is recycled once encoded, since only the base64 text is needed after that.
        bitmap.recycle();

        executeScript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + base64 + ")');");
    }

    @Override
    public void setBackground(Drawable background) {
        Bitmap bitmap = FileUtils.drawableToBitmap(background);
        String base64 = FileUtils.bitmapToBase64(bitmap);
        bitmap.recycle();

        executeScript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + base64 + ")');");
    }

    public void setBackground(String url) {
        // The url is inserted into CSS url() unchanged.
        executeScript("javascript:RE.setBackgroundImage('url(" + url + ")');");
    }

    public void setEditorWidth(int px) {
        executeScript("javascript:RE.setWidth('" + px + "px');");
    }

    public void setEditorHeight(int px) {
        executeScript("javascript:RE.setHeight('" + px + "px');");
    }

    public void setPlaceholder(String placeholder) {
        executeScript("javascript:RE.setPlaceholder('" + placeholder + "');");
    }

    public void applyBold() {
        executeScript("javascript:RE.setBold();");
    }

    public void setTextColor(int color) {
        // prepareInsert is queued or run first, and the single executor keeps that order for the
        // call that follows.
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.setTextColor('" + colorToHex(color) + "');");
    }

    public void setTextBackgroundColor(int color) {
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.setTextBackgroundColor('" + colorToHex(color) + "');");
    }

    public void setHeading(int heading) {
        executeScript("javascript:RE.setHeading('" + heading + "');");
    }

    public void applyUnorderedList() {
        executeScript("javascript:RE.setInsertUnorderedList();");
    }

    public void applyOrderedList() {
        executeScript("javascript:RE.setInsertOrderedList();");
    }

    public void alignLeft() {
        executeScript("javascript:RE.setJustifyLeft();");
    }

    public void alignCenter() {
        executeScript("javascript:RE.setJustifyCenter();");
    }

    public void alignRight() {
        executeScript("javascript:RE.setJustifyRight();");
    }

    public void insertColumn() {
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.insertNewColumn();");
    }

    public void insertImage(String uri, String image, String alt, String paramId) {
        // All four arguments are inserted into the script unquoted and unescaped.
        executeScript("javascript:RE.prepareInsert();");
        executeScript("javascript:RE.insertImage1('" + uri + "', '" + image + "', '" + alt + "', '" + paramId + "');");
    }

    /** Asks the page for its html after an insert; it answers through re-callback://, which marks the note changed. */
    public void refreshAfterInsert() {
        executeScript("javascript:RE.callback();");
    }

    public void updateImage(String src, String url, String neId) {
        // onInitImagesList passes the image's encoded alt text as neId.
        executeScript("javascript:RE.updateImage('" + src + "', '" + url + "', '" + neId + " ');");
    }

    public void deleteImage(String src) {
        executeScript("javascript:RE.deleteImage('" + src + "');");
    }

    public void getNextSuffix() {
        // The page answers through JsBridge.onGetImageSuffixCount.
        executeScript("javascript:RE.getNextCount();");
    }

    public void loadImagesList() {
        // The page answers through JsBridge.onInitImagesList.
        executeScript("javascript:RE.getImagesList();");
    }

    private String colorToHex(int color) {
        // Drops the alpha byte. For example 0xFF336699 gives "#336699" and 0x80FF0000 gives
        // "#FF0000".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops a base of
     * "/d/dl" from matching "/d/dl2/x". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Until ready, each script waits in its own ScriptTask on the shared executor. After that it
     * runs at once.
     */
    private void executeScript(String script) {
        if (!ready) {
            new ScriptTask(script).executeOnExecutor(executor);
        } else {
            evaluateScript(script);
        }
    }

    @SuppressLint("NewApi")
    private void evaluateScript(String script) {
        // evaluateJavascript is used from KitKat on, with its result ignored. Older versions load
        // the script as a javascript: url.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl(script);
        }
    }

    /**
     * doInBackground polls every 100 ms until the page is ready or the activity is going away.
     * onPostExecute runs on the UI thread and drops the script when ready is still false.
     */
    private class ScriptTask extends AsyncTask<Void, Void, Void> {

        private String scriptText;

        public ScriptTask(String scriptText) {
            this.scriptText = scriptText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!ready && !isActivityGone()) {
                pause(100);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ready) {
                evaluateScript(scriptText);
            }
        }

        /**
         * Nothing notifies this monitor, so wait simply times out, which acts as a sleep.
         * synchronized is needed because wait must hold the monitor.
         */
        private synchronized void pause(long duration) {
            try {
                wait(duration);
            } catch (InterruptedException e) {
                // No handling
            }
        }

    }


    @SuppressLint("NewApi")
    private boolean isActivityGone() {
        // isDestroyed exists only from JELLY_BEAN_MR1 on. Older versions check isFinishing alone.
        return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public int getNextImageSuffix() {
        return nextImageSuffix;
    }

    public void setNextImageSuffix(int nextImageSuffix) {
        // A later onInitImagesList can still raise the value set here.
        this.nextImageSuffix = nextImageSuffix;
    }

    /***
     * 父类View重载了这个方法，弹出上下文菜单效果，空实现使其不显示上下文菜单
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        // Dismissed on every navigation the page makes, in shouldOverrideUrlLoading.
        this.popupWindow = popupWindow;
    }
}
