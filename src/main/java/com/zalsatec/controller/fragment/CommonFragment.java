/*
 * Hosts a three-page swipeable screen (recent at index 0, offline at 1, collection at 2) with a
 * tab row, a sliding underline, a QR scanner button and a notice button. Tabs and the ViewPager
 * drive each other: a tab click sets the pager item, and onPageSelected checks the matching tab,
 * moves the underline, closes the old page's bottom bar and refreshes the new one. The static
 * currentPage index and the public header views are the state the child pages work against. Scan
 * results return through onActivityResult and are routed to a login confirmation, link viewer or
 * invalid-code screen. A MessageCountPoller runs between onStart and onStop and reports counts to
 * onCount, which shows or hides the notice dot.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dtr.zxing.activity.CaptureActivity;
import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.activity.ConfirmLoginActivity;
import com.zalsatec.controller.activity.InvalidQRCodeActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.NewMessageActivity;
import com.zalsatec.controller.activity.ServiceNotSupportActivity;
import com.zalsatec.controller.activity.ShowLinkActivity;
import com.zalsatec.model.task.MessageCountPoller;
import com.zalsatec.model.trans.internal.ConnectivtyChangedReceiver;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFragment extends BaseFragment implements MainActivity.BackPressListener, MessageCountPoller.CountListener {

    /**
     * Set in onAttach by casting the attaching activity, so this fragment can only be attached to
     * an LDFragmentActivity; the cast throws ClassCastException otherwise.
     */
    private LDFragmentActivity hostActivity;
    private RadioGroup radioGroup;
    private RadioButton offlineRadio, collectionRadio, recentRadio;
    private ImageView underlineView;
    private AppContext appContext;
    /**
     * Page index the underline was last animated to; it is multiplied by a third of the screen
     * width to get the animation's start position.
     */
    private float lastOffset;
    /**
     * Screen width in pixels, filled in by initUnderline; each tab takes one third of it.
     */
    private int screenWidth;
    private ViewPager viewPager;
    /**
     * Pages in pager order; built only while null, so the same page instances survive a view
     * recreation of this fragment.
     */
    private ArrayList<BaseCommonFragment> pageFragments;
    /**
     * Static, so it is shared by every instance; onPageSelected and initViews keep it equal to the
     * pager's selected index, and every forwarding method uses it to pick the active page.
     */
    public static int currentPage;
    public RelativeLayout headerLayout;
    public CheckBox selectAllBox;
    private ImageButton scannerButton;

    private AppPreferences settings = AppPreferences.getInstance();
    public ImageButton messageButton;
    private ConnectivtyChangedReceiver connectivityReceiver;
    private RelativeLayout titleLayout;
    private View grayLine;
    private ImageView noticeDot;
    /**
     * Accepts http, https, ftp or ftps followed by // and URL characters; the last character
     * cannot be one of ? ! : , . ; so text ending in a period or comma fails the whole match.
     */
    private final Pattern urlPattern = Pattern.compile("^((ht|f)tps?:)\\/\\/[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]$");
    private MessageCountPoller noticeManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = AppContext.getInstance();
        hostActivity = (LDFragmentActivity) activity;
        connectivityReceiver = new ConnectivtyChangedReceiver(this);
        // The receiver is registered here and unregistered again in onDetach.
        hostActivity.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // A new poller is created on each attach; this fragment registers as its listener, and
        // onDestroy clears the listeners again.
        noticeManager = new MessageCountPoller(hostActivity);
        noticeManager.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params come from the container.
        View contentView = View.inflate(hostActivity, R.layout.fragment_common, null);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View view) {
        // Runs first so screenWidth is known before any page change can call animateUnderline.
        initUnderline(view);
        offlineRadio = (RadioButton) view.findViewById(R.id.rb_offline);
        collectionRadio = (RadioButton) view.findViewById(R.id.rb_collection);
        recentRadio = (RadioButton) view.findViewById(R.id.rb_recentBrowse);
        viewPager = (ViewPager) view.findViewById(R.id.collection_viewpapger);
        // With three pages and a limit of 3, every page stays alive while swiping, so none is
        // destroyed and rebuilt when it leaves the screen.
        viewPager.setOffscreenPageLimit(3);
        if (pageFragments == null) {
            createPages();
        }
        CommonPageAdapter commonPageAdapter = new CommonPageAdapter(hostActivity.getSupportFragmentManager());
        viewPager.setAdapter(commonPageAdapter);
        // Syncs the shared index with the pager right after the adapter is set.
        currentPage = viewPager.getCurrentItem();
        selectAllBox = (CheckBox) view.findViewById(R.id.collection_all_select);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rel_headermessage);
        noticeDot = (ImageView) view.findViewById(R.id.iv_newnotice);
        messageButton = (ImageButton) view.findViewById(R.id.header_message);
        scannerButton = (ImageButton) view.findViewById(R.id.scanner);
        titleLayout = (RelativeLayout) view.findViewById(R.id.Rel_title);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        grayLine = view.findViewById(R.id.gray_line);
        // Each tab maps to the page index it was given in createPages: offline to 1, collection to
        // 2, recent to 0.
        offlineRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        collectionRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });

        recentRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                animateUnderline(position);
                checkTabForPage(position);
                // Must run before currentPage is overwritten on the next line, because until then
                // currentPage still names the page being left.
                pageFragments.get(currentPage).closeBottomBar();
                currentPage = position;
                pageFragments.get(position).refreshData();
                // Restores the header in case hideHeaderViews hid it while the previous page was
                // active.
                showHeaderViews();
                pageFragments.get(currentPage).onSelectionCleared();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        scannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean secondaryAuthEnabled = settings.isSecondaryAuthSupport();
                int secondAuthSupportType = settings.getSecondaryAuthType();
                // The scanner is allowed only when secondary authentication is supported and the
                // stored type has the AppConstants.modeS bit set; a type that shares no bit with
                // it gives 0 and falls through to the not-supported screen.
                boolean secondaryAuthETypeSEnabled = (AppConstants.modeS & secondAuthSupportType) != 0;
                if (secondaryAuthEnabled && secondaryAuthETypeSEnabled) {
                    hostActivity.requestPermissions(Permissions.SCANNER_PERMISSIONS, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onResult(boolean permit) {
                            // A denied permission does nothing, leaving the user on this screen.
                            if (permit) {
                                Intent i = new Intent(hostActivity, CaptureActivity.class);
                                // Request code 16 is the one onActivityResult checks for.
                                startActivityForResult(i, 16);
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent(hostActivity, ServiceNotSupportActivity.class);
                    startActivity(intent);
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden immediately on click; the next poller count can show it again.
                noticeDot.setVisibility(View.INVISIBLE);
                startActivity(new Intent(hostActivity, NewMessageActivity.class));
                StatReporter.reportActHit("notice");
            }
        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                // Forwards the checkbox state to whichever page is current.
                pageFragments.get(currentPage).setAllChecked(cb.isChecked());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Checks the tab and reports a page-click stat; an index outside 0 to 2 does neither.
     */
    private void checkTabForPage(int pageindex) {
        if (pageindex == 0) {
            recentRadio.setChecked(true);
            StatReporter.reportTyped("page_click", "recent_browse_list");
        } else if (pageindex == 1) {
            offlineRadio.setChecked(true);
            StatReporter.reportTyped("page_click", "offline_list");
        } else if (pageindex == 2) {
            collectionRadio.setChecked(true);
            StatReporter.reportTyped("page_click", "favorites_group");
        }
    }

    /**
     * Slides from the last page's third to the target's third; for example, with a 1080-pixel
     * width going from page 0 to page 2, the animation runs from 0 to 720 pixels, and setFillAfter
     * keeps the underline there afterwards.
     */
    private void animateUnderline(int startIndex) {
        TranslateAnimation translateAnimation = new TranslateAnimation(lastOffset * screenWidth / 3, screenWidth * startIndex / 3, 0, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        underlineView.startAnimation(translateAnimation);
        lastOffset = startIndex;
    }

    private void initUnderline(View view) {
        underlineView = (ImageView) view.findViewById(R.id.iv_common_underline);
        DisplayMetrics dm = new DisplayMetrics();
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        int widthOfPic = FileUtils.dpToPx(hostActivity, 40.0F);
        // Centers the underline image inside the first third; for a 1080-pixel width and an image
        // width of 120 pixels, the offset is (360 - 120) / 2 = 120. The animation in
        // animateUnderline moves the view on top of this matrix offset.
        int offSet = (screenWidth / 3 - widthOfPic) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offSet, 0);
        underlineView.setImageMatrix(matrix);

    }

    /**
     * Serves the prebuilt page list, so getItem hands back the same instance for a given position
     * every time.
     */
    class CommonPageAdapter extends FragmentPagerAdapter {
        @Override
        public Fragment getItem(int position) {
            return getPage(position);
        }

        public CommonPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        public BaseCommonFragment getPage(int index) {
            return pageFragments.get(index);
        }

    }

    /**
     * The order of the adds defines the page indexes the tabs and checkTabForPage rely on. The
     * offline page is also registered with MainActivity's transmission manager, so the host
     * activity must be a MainActivity.
     */
    private void createPages() {
        pageFragments = new ArrayList<BaseCommonFragment>();
        RecentBrowseFragment recents = new RecentBrowseFragment();
        recents.setCommonFragment(this);
        pageFragments.add(recents);
        OfflineFragment offlines = new OfflineFragment();
        offlines.setCommonFragment(this);
        pageFragments.add(offlines);
        CollectFragment collects = new CollectFragment();
        collects.setCommonFragment(this);
        pageFragments.add(collects);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.mTransmissionManager.addListener(offlines);
    }

    public void refreshCurrentPage() {
        pageFragments.get(currentPage).refreshData();
    }

    @Override
    public void handleBack() {
        // Back presses are handled entirely by the current page.
        pageFragments.get(currentPage).handleBackPressed();
    }

    /**
     * Hides the title, tabs, divider and underline; showHeaderViews reverses it and is called on
     * every page change.
     */
    public void hideHeaderViews() {
        titleLayout.setVisibility(View.GONE);
        radioGroup.setVisibility(View.GONE);
        grayLine.setVisibility(View.GONE);
        underlineView.setVisibility(View.GONE);
    }

    public void showHeaderViews() {
        titleLayout.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.VISIBLE);
        grayLine.setVisibility(View.VISIBLE);
        underlineView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent returns early; a null scan_result is turned into a JSONException so it
        // reaches the invalid-code path below.
        if (16 == requestCode) {
            if (data == null) {
                return;
            }
            String result = data.getStringExtra("scan_result");
            Log.e("SCANNER", "scan result received");
            JSONObject jsonObj = null;
            try {
                if (result == null) {
                    throw new JSONException("scan result is null");
                }
                jsonObj = new JSONObject(result);
            } catch (JSONException e) {
                // Text that is not a JSON object is shown as a link only when it matches
                // urlPattern; everything else, including a JSON array, opens the invalid-code
                // screen.
                if (result != null && urlPattern.matcher(result).matches()) {
                    Intent intent = new Intent(hostActivity, ShowLinkActivity.class);
                    intent.putExtra("box_intent_link_save", result);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(hostActivity, InvalidQRCodeActivity.class);
                    hostActivity.startActivity(intent);
                    e.printStackTrace();
                }
                return;
            }

            // optString returns an empty string for a missing key, so a JSON object lacking either
            // field reaches the invalid-code branch.
            String sid = jsonObj.optString("tfa_sid");
            String challenge = jsonObj.optString("challenge");
            if (StringUtils.isEmpty(challenge) || StringUtils.isEmpty(sid)) {
                Intent intent = new Intent(hostActivity, InvalidQRCodeActivity.class);
                hostActivity.startActivity(intent);
                return;
            }
            // A valid code carries the secondary auth type together with the session id and
            // challenge to the login confirmation screen.
            Intent intent = new Intent(hostActivity, ConfirmLoginActivity.class);
            intent.putExtra("authType", AppConstants.modeS);
            intent.putExtra("sid", sid);
            intent.putExtra("challenge", challenge);
            hostActivity.startActivity(intent);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guest mode hides the header and scanner button and never starts the notice poller.
        if (!settings.isGuestMode()) {
            headerLayout.setVisibility(View.VISIBLE);
            scannerButton.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
            scannerButton.setVisibility(View.GONE);
        }
        if (!settings.isGuestMode()) {
            noticeManager.start();
        }
    }

    @Override
    public void onCount(int count) {
        // Zero or a negative count hides the dot.
        if (count > 0) {
            noticeDot.setVisibility(View.VISIBLE);
        } else {
            noticeDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopped on every stop, including in guest mode where it was never started.
        noticeManager.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        noticeManager.clearListeners();
    }
}
