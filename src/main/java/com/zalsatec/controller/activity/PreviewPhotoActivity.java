/*
 * Shows a swipeable full-screen preview of the image files held by FileSelectionHolder, with
 * actions for the file on screen. onCreate reads intent flags that choose the normal action bar, a
 * past-version bar or no bar, then builds the pager. Its adapter inflates one page per file, loads
 * a thumbnail or GIF data through ImageLoader, and can start a download of the original.
 * TransmissionManager callbacks, registered from onStart to onStop, feed download progress and
 * completion into the adapter's PageItem state, which instantiateItem reads whenever pages are
 * rebuilt. onPageSelected keeps currentFile, currentIndex and the header texts in step with the
 * pager, and files seen are collected in visitedFiles and submitted together once the activity is
 * finishing.
 */
package com.zalsatec.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.controller.favorite.FavoriteGroupController;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.view.GifViewLayout;
import com.zalsatec.view.MyViewPager;
import com.zalsatec.view.ZoomImageView;
import com.zalsatec.view.adapter.FavoriteGroupAdapter;
import com.zalsatec.view.glimageview.BitmapDecoder;
import com.zalsatec.view.menu.BottomPopupListMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreviewPhotoActivity extends BaseKickActivity implements
        ViewPager.OnPageChangeListener, FileOperationListener, LinkActionListener, TaskListener {
    /**
     * Header bar handed to the pager and to every page's zoom and GIF views through setHeader.
     */
    private FrameLayout header;
    private TextView nameText;
    private TextView indexText;
    private ImageView backButton;

    /**
     * Normal action bar, hidden in note preview and past-version preview; it is also hidden while
     * the favorite-group menu is open and shown again by onFolderChanged.
     */
    private LinearLayout bottomBar;
    private ImageView downloadButton;
    private ImageView collectionButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView commentButton;

    private RelativeLayout shareLinkLayout;

    /**
     * Share-link panel; a back press closes its menus before it lets the activity close.
     */
    private ShareLinkController shareLinkPanel;

    private FavoriteGroupController favoriteGroupPresenter;
    private BottomPopupListMenu favoriteGroupMenu;
    private FavoriteGroupAdapter favoriteGroupAdapter;

    private MyViewPager pager;
    private ImagePagerAdapter adapter;
    /**
     * File of the page on screen. It is set by setupPager, onPageSelected and showAfterRemoval,
     * and updateProgress and markDownloaded compare its path to decide whether to touch views.
     */
    private FileEntity currentFile;
    private boolean isNotePreview;
    private boolean isPastVersionPreview;
    private boolean isCurrentVersion;
    /**
     * Read from the intent and used only as the first argument to setCurrentVersion.
     */
    private FileEntity parentFile;
    private FileActionController fileOperator;

    private LinearLayout pastVersionBottomBar;
    private ImageView pastVersionDownloadButton;
    private ImageView pastVersionOpenButton;
    private ImageView pastVersionSetCurrentButton;
    private int currentIndex = 0;

    /**
     * Size of the itemViews ring. instantiateItem stores each page at pos % viewCount and
     * updateProgress reads it back the same way, so page 4 and page 1 share slot 1.
     */
    private int viewCount = 3;
    private Handler handler = new Handler();
    /**
     * Starts empty, with only a capacity; createItemViews fills it with three views, which gives
     * set in instantiateItem existing indexes to write to.
     */
    private List<View> itemViews = new ArrayList<View>(viewCount);

    /**
     * A set, so adding the same file object again on each visit has no further effect.
     */
    private Set<FileEntity> visitedFiles = new HashSet<FileEntity>();

    private boolean saveToRecent = true;

    /**
     * Order matters here: the share panel and bars must exist before setupPager, because pages
     * attach the bars as footers, and setupPager must run before the name and index texts, because
     * it sets currentFile and adapter.
     */
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.ac_image_pager);
        StatReporter.reportPicBrowserHit("preview");
        isNotePreview = getIntent().getBooleanExtra("is_note_preview", false);
        isPastVersionPreview = getIntent().getBooleanExtra("is_pastverion_preview", false);
        isCurrentVersion = getIntent().getBooleanExtra("is_current_version", false);
        parentFile = (FileEntity) getIntent().getSerializableExtra("filentity_parentfile");
        saveToRecent = getIntent().getBooleanExtra("save_to_recent", true);
        shareLinkLayout = (RelativeLayout) findViewById(R.id.rel_share_link_view);
        shareLinkPanel = new ShareLinkController(this, shareLinkLayout);
        shareLinkPanel.setListener(this);
        initHeader();
        initBottomBar();
        initFavoriteMenu();
        // Uses the selection mode as the start index. currentFile is set only when the list has
        // more entries than that index, and the next line reads it.
        setupPager(FileSelectionHolder.getSelectedFiles(), FileSelectionHolder.getSelectionMode());
        nameText.setText(currentFile.name);
        // For a start index of 2 and five files the text reads "3/5".
        indexText.setText(String.valueOf(FileSelectionHolder.getSelectionMode() + 1) + "/"
                + String.valueOf(adapter.getCount()));
        refreshCollectionState();
        // Created last; its actions are reached only through clicks and page callbacks after
        // onCreate returns.
        fileOperator = new FileActionController(this, this);
    }

    protected void onStart() {
        super.onStart();
        // Progress and state callbacks arrive only while the activity is started, and onStop
        // removes the listener again.
        TransmissionManager.getInstance().addListener(this);
    }

    protected void onStop() {
        super.onStop();
        TransmissionManager.getInstance().removeListener(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        ImageLoader.clearMemory(2, this);
    }

    protected void onPause() {
        super.onPause();
        // Checking isFinishing means a pause caused by opening another screen, such as comments or
        // share links, does not submit the visited files.
        if (saveToRecent && isFinishing() && visitedFiles.size() > 0) {
            FavoriteFile.submitBatch(visitedFiles);
        }
    }

    private void initHeader() {
        header = (FrameLayout) findViewById(R.id.preview_header);

        nameText = (TextView) findViewById(R.id.photo_name);
        indexText = (TextView) findViewById(R.id.photo_index);
        backButton = (ImageView) findViewById(R.id.preview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Wires both button rows to the one bottomButtonClickListener, which tells them apart by view
     * identity. In note preview the normal bar is hidden; in past-version preview the past-version
     * bar is shown instead of it.
     */
    private void initBottomBar() {
        bottomBar = (LinearLayout) findViewById(R.id.bar);

        downloadButton = (ImageView) findViewById(R.id.photo_file_download);
        collectionButton = (ImageView) findViewById(R.id.photo_file_collection);
        deleteButton = (ImageView) findViewById(R.id.photo_file_delete);
        shareButton = (ImageView) findViewById(R.id.photo_file_share);
        commentButton = (ImageView) findViewById(R.id.photo_file_comment);
        if (isNotePreview) bottomBar.setVisibility(View.GONE);

        pastVersionBottomBar = (LinearLayout) findViewById(R.id.pastverion_bottom_bar);
        pastVersionOpenButton = (ImageView) findViewById(R.id.pastversion_file_open);
        pastVersionDownloadButton = (ImageView) findViewById(R.id.pastversion_file_download);
        pastVersionSetCurrentButton = (ImageView) findViewById(R.id.pastversion_file_setcurrent);

        if (isPastVersionPreview) {
            pastVersionBottomBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        }

        // The open button of the past-version bar is hidden in every mode, and set-current is
        // disabled when the shown file is already the current version.
        pastVersionOpenButton.setVisibility(View.GONE);
        if (isCurrentVersion) {
            pastVersionSetCurrentButton.setEnabled(false);
        }

        downloadButton.setOnClickListener(this.bottomButtonClickListener);
        collectionButton.setOnClickListener(this.bottomButtonClickListener);
        deleteButton.setOnClickListener(this.bottomButtonClickListener);
        shareButton.setOnClickListener(this.bottomButtonClickListener);
        commentButton.setOnClickListener(this.bottomButtonClickListener);

        pastVersionDownloadButton.setOnClickListener(this.bottomButtonClickListener);
        pastVersionSetCurrentButton.setOnClickListener(this.bottomButtonClickListener);
    }

    /**
     * The controller fills the adapter that the popup menu shows. When it reports a folder change,
     * the bottom bar hidden when the menu opened is shown again and the collection icon is updated
     * from the folder's collected flag.
     */
    private void initFavoriteMenu() {
        favoriteGroupMenu = (BottomPopupListMenu)findViewById(R.id.favorite_group_list);
        favoriteGroupAdapter = new FavoriteGroupAdapter(this);
        favoriteGroupPresenter = new FavoriteGroupController(this, favoriteGroupAdapter);
        favoriteGroupMenu.setAdapter(favoriteGroupAdapter);
        favoriteGroupMenu.setOnPopupListListener(favoriteGroupPresenter);
        favoriteGroupPresenter.setListener(
                new FavoriteGroupController.FavoriteChangeListener() {
                    @Override
                    public void onFolderChanged(FileEntity folder) {
                        PreviewPhotoActivity.this.bottomBar.setVisibility(View.VISIBLE);
                        setCollectionIcon(folder.collected);
                    }
                }
        );
    }

    /**
     * Builds the adapter from the selected files and attaches the bar that fits the mode as the
     * pager footer.
     */
    private void setupPager(ArrayList<FileEntity> files, int startIndex) {
        this.pager = (MyViewPager) findViewById(R.id.pager);
        this.adapter = new PreviewPhotoActivity.ImagePagerAdapter(this);
        this.adapter.setItems(files);
        this.pager.setAdapter(this.adapter);
        this.pager.setHeader(this.header);
        if (isPastVersionPreview)
            this.pager.setFooter(pastVersionBottomBar);
        else
            this.pager.setFooter(this.bottomBar);
        this.pager.setCurrentItem(startIndex);
        currentIndex = startIndex;
        // Guards against a start index past the end; in that case no file becomes current and
        // nothing is marked visited.
        if (files.size() > startIndex) {
            currentFile = this.adapter.items.get(startIndex).file;
            visitedFiles.add(currentFile);
        }
        // The listener is attached after setCurrentItem, so the start page does not go through
        // onPageSelected, which is why currentFile and visitedFiles are set by hand just above.
        this.pager.setOnPageChangeListener(this);
        this.pager.hideLater();
        createItemViews();
    }

    /**
     * Inflates three placeholder page views so the itemViews slots exist before instantiateItem
     * overwrites them.
     */
    private void createItemViews() {
        itemViews = new ArrayList<View>();
        for (int i = 0; i < viewCount; i++) {
            ViewGroup itemView = (ViewGroup) View.inflate(pager.getContext(), R.layout.item_pager_image, null);
            itemViews.add(itemView);
        }
    }

    public void onBackPressed() {
    	if(shareLinkPanel.isMenuShowing()) {
    		shareLinkPanel.dismissMenus();
    	} else {
    		super.onBackPressed();
    	}
    }

    /**
     * Request code 9 matches the startActivityForResult calls in the link callbacks below; a
     * returned LinkInfo is shown in the share panel.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (9 == requestCode) {
        	if(data != null) {
        		LinkInfo linkInfo = (LinkInfo) data.getSerializableExtra("box_intent_link_share_link_info");
        		if(linkInfo != null) {
        			shareLinkPanel.showShareLinkInfo(linkInfo);
        		}
        	}
        }
    }

    /**
     * View references of one page, stored as the tag of the page view so that onBitmapLoaded and
     * updateProgress can find them again from the view.
     */
    public static class PageViewHolder {
        public ZoomImageView image;
        public ZoomImageView originalImage;
        public GifViewLayout gifView;
        public Button refreshButton;
        public LinearLayout refreshLayout;
        public FrameLayout loadingView;
        public TextView originImageText;
    }

    /**
     * Per-file download state kept by the adapter. state is 0 from setItems, 2 once the user taps
     * the original-image label, and 3 after markDownloaded; progress is a percentage.
     */
    public class PageItem {
        public FileEntity file;
        public int state;
        public int progress;
    }

    public class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<PageItem> items = new ArrayList<PageItem>();
        /**
         * Position last handled by setPrimaryItem, -1 when none. markDownloaded resets it so the
         * next call is not skipped.
         */
        int primaryPosition = -1;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Matches by path and removes only the first item per given file, e.g. removing one file
         * from five items leaves four.
         */
        public void removeItems(List<FileEntity> files) {
            for (FileEntity file : files) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).file.path.equals(file.path)) {
                        items.remove(i);
                        break;
                    }
                }
            }
        }

        /**
         * Every new item starts in state 0 with progress 0.
         */
        public void setItems(List<FileEntity> files) {
            items.clear();
            List<PageItem> list = new ArrayList<PageItem>();
            for (FileEntity file : files) {
                PageItem item = new PageItem();
                item.file = file;
                item.state = 0;
                list.add(item);
            }
            items.addAll(list);
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every
         * page, which is how removals and finished downloads reach the screen.
         */
        @Override
        public int getItemPosition(Object object)
        {
              return POSITION_NONE;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * ViewPager calls this many times for the same page, so a repeat position returns at once.
         * For a new position a background task looks for a cached original and, if the pager is
         * still on that position, decodes it and passes the bitmap with the page's holder to
         * scheduleRefresh on the UI thread.
         */
        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object item) {
            Log.e("PreviewPhotoActivity", "setPrimaryItem:" + position);
            if (primaryPosition == position) return;
            primaryPosition = position;
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return loadBitmap(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    onBitmapLoaded(result);
                }

                protected Bitmap loadBitmap(Void...params) {
                    // The cache lookup and decoding run in doInBackground, off the UI thread.
                    File file = ImageLoader.getCachedFileForRecord(items.get(position).file);
                    boolean isCached = file != null;
                    if(isCached)
                    {
                        // 如果pos已经有不同，该线程结束
                        int nowPos = pager.getCurrentItem();
                        if (position != nowPos) {
                            Log.e("PreviewPhotoActivity", "setPrimaryItem skip pos:" + position);
                            return null;
                        }
                        return decodeBitmap(file.getAbsolutePath());
                    }
                    return null;
                }

                protected void onBitmapLoaded(Bitmap bitmap) {
                    // A null bitmap means there was no cached original, the user had moved to
                    // another page, or decoding gave nothing.
                    if (bitmap == null) return;
                    // item is the view returned by instantiateItem, whose tag holds its
                    // PageViewHolder.
                    PageViewHolder holder = (PageViewHolder) ((View)item).getTag();
                    scheduleRefresh(container, holder, null, bitmap);
                }
            }.execute();

        }

        /**
         * Inflates a fresh page for every call instead of reusing a view from itemViews, wires the
         * holder and footers, sets the original-image label from the item's state, starts loading,
         * and records the page in its itemViews slot.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            Log.e("PreviewPhotoActivity", "instantiateItem:" + pos);
            final FileEntity file = items.get(pos).file;
            final int position = pos;

            final ViewGroup itemView = (ViewGroup) View.inflate(pager.getContext(), R.layout.item_pager_image, null);
            final PageViewHolder holder = new PageViewHolder();

            holder.image = (ZoomImageView) itemView.findViewById(R.id.image);
            holder.originalImage = (ZoomImageView) itemView.findViewById(R.id.original_image);
            holder.gifView = (GifViewLayout) itemView.findViewById(R.id.gif_view);
            holder.refreshButton = (Button) itemView.findViewById(R.id.refresh_loading);
            holder.refreshLayout = (LinearLayout) itemView.findViewById(R.id.refresh_linearlayout);
            holder.loadingView = (FrameLayout) itemView.findViewById(R.id.loading);
            holder.originImageText = (TextView) itemView.findViewById(R.id.check_origin_image);

            itemView.setTag(holder);
            holder.gifView.setHeader(PreviewPhotoActivity.this.header);
            holder.originalImage.setHeader(PreviewPhotoActivity.this.header);
            holder.image.setHeader(PreviewPhotoActivity.this.header);
            // Past-version pages use the past-version bar as footer and normal pages use the
            // action bar; note-preview pages get no footer.
            if (isPastVersionPreview)
            {
                holder.image.setFooter(PreviewPhotoActivity.this.pastVersionBottomBar);
                holder.originalImage.setFooter(PreviewPhotoActivity.this.pastVersionBottomBar);
                holder.gifView.setFooter(PreviewPhotoActivity.this.pastVersionBottomBar);
            }
            else if (!isNotePreview)
            {
                holder.image.setFooter(PreviewPhotoActivity.this.bottomBar);
                holder.originalImage.setFooter(PreviewPhotoActivity.this.bottomBar);
                holder.gifView.setFooter(PreviewPhotoActivity.this.bottomBar);
            }

            // State 2 shows the stored percentage, state 3 hides the label, and any other state
            // shows the label text with the formatted file size.
            if (items.get(position).state == 2) {
                holder.originImageText.setVisibility(View.VISIBLE);
                holder.originImageText.setText(items.get(position).progress + "%");
            }
            else if (items.get(position).state == 3) {
                holder.originImageText.setVisibility(View.GONE);
            }
            else {
                String originText = getString(R.string.check_origin_image) + "(" + StorageUtil.formatSize(file.size) + ")";
                holder.originImageText.setText(originText);
            }

            // Applied after the state check, so a file with size 0, no original, an unsupported
            // type or a past-version preview never shows the label.
            if (file.size == 0 || !file.hasOriginal() || isPastVersionPreview || FileTypeUtils.isUnsupportedType(file.path))
                holder.originImageText.setVisibility(View.GONE);

            // Sets state 2 before starting the download so a rebuilt page keeps showing the
            // percentage; updateProgress then updates the text. Disabling the label prevents a
            // second download from the same page.
            holder.originImageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.get(position).state = 2;
                    holder.originImageText.setText("0%");
                    holder.originImageText.setEnabled(false);
                    fileOperator.download(file);
                }
            });

            loadFileImage(file, itemView, holder);

            // Retry shows the spinner again and repeats the full load, including the GIF check.
            holder.refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.refreshLayout.setVisibility(View.GONE);
                    loadFileImage(file, itemView, holder);
                }
            });

            ((ViewPager) container).addView(itemView, 0);
            // Stores the page where updateProgress will look for it, e.g. position 5 goes to slot
            // 2.
            itemViews.set(pos % viewCount, itemView);
            return itemView;
        }

        /**
         * Sets the decoded bitmap on the main image view and hides the spinner.
         */
        private void showBitmap(final ViewGroup container, PageViewHolder holder, String key, Bitmap result) {
            holder.image.setImageBitmap(result);
            holder.loadingView.setVisibility(View.GONE);
        }

        private void scheduleRefresh(final ViewGroup container, PageViewHolder holder, String key, Bitmap result) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }

        /**
         * Picks the GIF path by a case-insensitive extension check, so "A.GIF" counts. A GIF whose
         * load fails shows the retry layout; if the result is not a GifDrawable or the GIF view
         * rejects its buffer, the page falls back to the static path in loadImageView.
         */
        private void loadFileImage(final FileEntity file, final ViewGroup itemView, final PageViewHolder holder) {
            if (!file.path.toLowerCase().endsWith(".gif")) {
                holder.gifView.setVisibility(View.INVISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                loadImageView(file, itemView, holder);
            } else {
                holder.image.setVisibility(View.INVISIBLE);
                holder.originImageText.setVisibility(View.GONE);
                holder.gifView.setVisibility(View.VISIBLE);
                ImageLoader.loadThumbnail(PreviewPhotoActivity.this, file, 3, holder.gifView, new ImageLoader.DrawableCallback() {
                    public void onDrawableLoaded(int category, String key, Drawable drawable) {
                        if (category == AppConstants.RESULT_FAILED) {
                            holder.loadingView.setVisibility(View.GONE);
                            holder.refreshLayout.setVisibility(View.VISIBLE);
                        } else {
                            GifDrawable gif = null;
                            if (drawable instanceof GifDrawable)
                                gif = (GifDrawable) drawable;
                            boolean success = true;
                            if (gif == null || !holder.gifView.setGifData(gif.getBuffer()))
                                success = false;
                            if (success)
                                holder.loadingView.setVisibility(View.GONE);
                            else {
                                holder.image.setVisibility(View.VISIBLE);
                                holder.gifView.setVisibility(View.INVISIBLE);
                                loadImageView(file, itemView, holder);
                            }
                        }
                    }
                });
            }
        }

        private Bitmap decodeBitmap(final String path)
        {
            return BitmapDecoder.decodeFile(path);
        }

        /**
         * A cached original hides the label before the thumbnail arrives. The callback's work is
         * posted with runOnUiThread so view changes run on the UI thread whichever thread the
         * callback is called on.
         */
        public void loadImageView(final FileEntity file, final ViewGroup itemView, final PageViewHolder holder) {
            Log.e("PreviewPhotoActivity", "setImage:" + file.path);
            boolean isCached = false;
            File cachedOriginal = ImageLoader.getCachedFileForRecord(file);
            isCached = cachedOriginal != null;
            if (isCached) {
                holder.originImageText.setVisibility(View.GONE);
            }
            final boolean cached = isCached;
            ImageLoader.loadThumbnail(PreviewPhotoActivity.this, file, 1, holder.image, new ImageLoader.DrawableCallback() {
                public void onDrawableLoaded(final int category, final String key, final Drawable drawable) {
                    PreviewPhotoActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e("PreviewPhotoActivity", "setImage onImageRetrieved:" + file.path);
                            holder.loadingView.setVisibility(View.GONE);
                            if(category == AppConstants.RESULT_FAILED)
                            {
                                holder.refreshLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // A BitmapDrawable gives its bitmap and a GifDrawable its first
                                // frame; any other drawable, or none, gives a null bitmap.
                                if (drawable != null) {
                                    Bitmap bitmap = null;
                                    if (drawable instanceof BitmapDrawable) {
                                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    } else if (drawable instanceof GifDrawable) {
                                        bitmap = ((GifDrawable) drawable).getFirstFrame();
                                    }
                                    showBitmap(itemView, holder, key, bitmap);
                                } else {
                                    showBitmap(itemView, holder, key, null);
                                }

                                // Shows the label again only for a file with no cached original,
                                // size above 0, an original, no .gif extension and outside
                                // past-version preview; an unsupported type hides it in any case.
                                if (!cached && file.size > 0 && file.hasOriginal() && !file.path.toLowerCase().endsWith(".gif") && !isPastVersionPreview)
                                        holder.originImageText.setVisibility(View.VISIBLE);
                                if (FileTypeUtils.isUnsupportedType(file.path))
                                    holder.originImageText.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }

        /**
         * instantiateItem returns the page view itself as its key, so a view matches only itself.
         */
        public boolean isViewFromObject(View paramView, Object paramObject) {
            if (paramView.equals(paramObject))
                return true;
            return false;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Stores the percentage on the first item whose path matches. Views are touched only when
         * that file is currentFile, and then through the itemViews slot position % viewCount, and
         * the text changes only while the item is in state 2.
         */
        public void updateProgress(String path, int progress) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (items.get(i).file.path.equals(path)) {
                    items.get(i).progress = progress;
                    if (currentFile.path.equals(path)) {
                        final int position = i;
                        PreviewPhotoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PageViewHolder holder = (PageViewHolder) itemViews.get(position % viewCount).getTag();
                                if(items.get(position).state == 2) {
                                    holder.originImageText.setVisibility(View.VISIBLE);
                                    holder.originImageText.setText(items.get(position).progress + "%");
                                }
                            }
                        });
                    }
                    break;
                }
            }
        }

        /**
         * Marks the matching item as complete. For the file on screen it resets primaryPosition so
         * the rebuilt page runs setPrimaryItem again, and notifyDataSetChanged rebuilds all pages,
         * where state 3 hides the label.
         */
        public void markDownloaded(String path) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (items.get(i).file.path.equals(path)) {
                    items.get(i).progress = 100;
                    items.get(i).state = 3;
                    if (currentFile.path.equals(path)) {
                        PreviewPhotoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImagePagerAdapter.this.primaryPosition = -1;
                                ImagePagerAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                }
            }
        }

    }

    public void onPageScrollStateChanged(int paramInt) {
    }

    public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
    }

    /**
     * Keeps currentIndex, currentFile, visitedFiles, the header texts and the collection icon in
     * step with the selected page.
     */
    public void onPageSelected(int paramInt) {
        currentIndex = paramInt;
        this.currentFile = this.adapter.items.get(paramInt).file;
        visitedFiles.add(currentFile);
        visitedFiles.add(this.currentFile);

        // Except in note preview, saves the file as recently browsed, with latestTime built from
        // the current time in seconds.
        if (!isNotePreview) {
            FavoriteFile latestFile = FavoriteFile.fromFileEntity(this.currentFile);
            latestFile.recentBrowse = 1;
            latestFile.latestTime = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000), "");
            latestFile.saveOrUpdate();
        }

        this.nameText.setText(this.currentFile.name);
        this.indexText.setText(String.valueOf(paramInt + 1) + "/"
                + String.valueOf(this.adapter.getCount()));

        refreshCollectionState();
    }

    private void refreshCollectionState() {
        setCollectionIcon(this.currentFile.collected);
    }

    private void setCollectionIcon(boolean collected) {
        Drawable bottomImage = collected ? AppContext.getInstance().getResources().getDrawable(R.drawable.bottom_calcel_collection_img) : AppContext.getInstance()
                .getResources().getDrawable(R.drawable.bottom_collection_img);
        collectionButton.setBackgroundDrawable(bottomImage);
    }

    /**
     * Removes the files from the adapter and the selection, then drops them from visitedFiles so
     * deleted files are not submitted when the activity finishes.
     */
    public void onFileDeleted(List<FileEntity> files) {
        removeFilesAndRefresh(files);
        for (FileEntity file : files) {
            visitedFiles.remove(file);
        }
    }

    @Override
    public void onCopyFilesSucceeded() {

    }

    @Override
    public void onCopyFilesFinished() {

    }

    @Override
    public void onMoveFilesSucceeded(List<FileEntity> files) {

    }

    @Override
    public void onOfflineFileDeleted(FileEntity file) {

    }

    @Override
    public void startBottomButtonToDisplay() {

    }

    @Override
    public void finishBottomButtonDisplaying() {

    }

    @Override
    public void onMoveFilesFinished() {

    }

    @Override
    public void onCreateFolderSucceeded(FileEntity folder) {

    }

    /**
     * Every bottom button goes to this single listener, and each branch acts on currentFile.
     */
    private View.OnClickListener bottomButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == downloadButton) {
                StatReporter.reportFileBrowserHit("offline");
                StatReporter.reportPicBrowserHit("offline");
                MessageUtil.recordClick();
                fileOperator.download(currentFile);
            } else if (v == collectionButton) {
                StatReporter.reportFileBrowserHit("book_mark");
                StatReporter.reportPicBrowserHit("book_mark");

                // A collected file gets a removal confirmation. Otherwise the bottom bar is hidden
                // and the group menu opens, and the bar comes back through onFolderChanged.
                if (currentFile.collected) {
                    favoriteGroupPresenter.setFolder(currentFile);
                    favoriteGroupPresenter.confirmRemoveFavorite();
                } else {
                    PreviewPhotoActivity.this.bottomBar.setVisibility(View.GONE);
                    favoriteGroupMenu.show();
                    favoriteGroupPresenter.setFolder(currentFile);
                    favoriteGroupPresenter.loadFavoriteGroups();
                }
            } else if (v == deleteButton) {
                fileOperator.deleteFile(currentFile);
            } else if (v == shareButton) {
                StatReporter.reportFileBrowserHit("share");
                StatReporter.reportPicBrowserHit("share");
                shareLinkPanel.tryShare(currentFile);
                MessageUtil.recordShareClick();
            } else if (v == commentButton) {
                StatReporter.reportFileBrowserHit("comments");
                StatReporter.reportPicBrowserHit("comments");
                // Comments open only for a file whose spaceType is "ent"; any other space shows a
                // toast instead.
                if (currentFile.spaceType.equals("ent")) {
                    Intent intent = new Intent(PreviewPhotoActivity.this, CommentActivity.class);
                    intent.putExtra("currentFile", currentFile);
                    startActivity(intent);
                } else {
                    Toast.makeText(PreviewPhotoActivity.this, R.string.comment_not_support_info, Toast.LENGTH_SHORT).show();
                }
            } else if (v == pastVersionDownloadButton) {
                MessageUtil.recordClick();
                // The past-version bar uses addDownloadTask, while the normal download button goes
                // through download.
                fileOperator.addDownloadTask(currentFile);
            } else if (v == pastVersionSetCurrentButton) {
                fileOperator.setCurrentVersion(parentFile, currentFile.path, currentFile.neid, currentFile.rev, null);
            }
        }
    };

    /**
     * Removes first and then moves the view, because showAfterRemoval reads the reduced adapter
     * count.
     */
    private void removeFilesAndRefresh(List<FileEntity> files) {
        removeFiles(files);
        showAfterRemoval();
    }

    /**
     * Also removes the files by path from the list returned by
     * FileSelectionHolder.getSelectedFiles. Breaking after each removal keeps the index loop from
     * running past the shortened list.
     */
    private void removeFiles(List<FileEntity> files) {
        adapter.removeItems(files);

        ArrayList<FileEntity> fileList = FileSelectionHolder.getSelectedFiles();

        for (FileEntity file : files) {
            int size = fileList.size();
            for (int i = 0; i < size; i++) {
                if (fileList.get(i).path.equals(file.path)) {
                    fileList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Steps back one page unless already on the first. Deleting at index 3 of 5 leaves 4 items,
     * index 2 and the text "3/4"; at index 0 the next file moves into place. notifyDataSetChanged
     * runs before setCurrentItem so the pager knows the new count, and an empty adapter finishes
     * the activity.
     */
    private void showAfterRemoval() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (adapter.getCount() > 0) {
                    if (currentIndex != 0) {
                        currentIndex--;
                        PreviewPhotoActivity.this.currentFile = adapter.items.get(currentIndex).file;
                    } else {
                        PreviewPhotoActivity.this.currentFile = adapter.items.get(currentIndex).file;
                    }

                    visitedFiles.add(PreviewPhotoActivity.this.currentFile);

                    PreviewPhotoActivity.this.nameText.setText(PreviewPhotoActivity.this.currentFile.name);
                    PreviewPhotoActivity.this.indexText.setText(String.valueOf(currentIndex + 1) + "/"
                            + String.valueOf(PreviewPhotoActivity.this.adapter.getCount()));

                    PreviewPhotoActivity.this.adapter.notifyDataSetChanged();
                    PreviewPhotoActivity.this.pager.setCurrentItem(currentIndex);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * A DOWNLOAD task in state 16 marks the item whose path equals the task id as downloaded.
     */
    @Override
    public void onStateChanged(TaskInfo info) {
        if (info.state == 16 && info.direction.equals(TaskInfo.Direction.DOWNLOAD.name())) {
            adapter.markDownloaded(info.id);
        }
    }

    @Override
    public void onProgressChanged(TaskInfo info) {
        setProgress(info);
    }

    /**
     * Percentage with one point added while the transfer runs: position 250 of length 1000 gives
     * 26, and 999 of 1000 gives 100. Equal position and length give 100, which also covers 0 of 0
     * without dividing. The 100L multiplier makes the product a long.
     */
    public void setProgress(TaskInfo info) {
        int percent = 100;
        if (info.position != info.length)
            percent = (int) (info.position * 100L / info.length) + 1;

        adapter.updateProgress(info.id, percent);
    }

	/**
	 * New ordinary link, opened for result with request code 9 so onActivityResult can show the
	 * returned link info.
	 */
	@Override
	public void onCreateCommonLink(FileEntity link) {
		Intent intent = new Intent(this, ShareLinkActivity.class);
		intent.putExtra("FileToShare", link);
		intent.putExtra("box_intent_link_new_link", true);
		startActivityForResult(intent, 9);
	}

	/**
	 * Same as onCreateCommonLink but for a security link.
	 */
	@Override
	public void onCreateSecurityLink(FileEntity link) {
		Intent intent = new Intent(this, ShareSecurityLinkActivity.class);
		intent.putExtra("FileToShare", link);
		intent.putExtra("box_intent_link_new_link", true);
		startActivityForResult(intent, 9);
	}

	/**
	 * Link history is opened without a request code, so no result comes back.
	 */
	@Override
	public void onHistoryLink(FileEntity link) {
		Intent i = new Intent(this, LinkHistoryActivity.class);
		i.putExtra("box_intent_link_history_file", link);
		startActivity(i);
	}

	/**
	 * A security value of 0 opens the ordinary link screen and any other value the security link
	 * screen, in both cases for an existing link.
	 */
	@Override
	public void toLinkInfo(LinkInfo linkInfo) {
		Intent intent = null;
		// 普通连接
		if (linkInfo.security == 0) {
			intent = new Intent(this, ShareLinkActivity.class);
		} else {
			intent = new Intent(this, ShareSecurityLinkActivity.class);
		}
		intent.putExtra("FileToShare", linkInfo.file);
		intent.putExtra("box_intent_link_new_link", false);
		startActivityForResult(intent, 9);
	}
}
