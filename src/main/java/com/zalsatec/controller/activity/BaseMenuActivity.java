/*
 * Provides a base activity for bottom pull-up menus. It slides the menu panel in on creation and
 * lays out subclass-supplied MenuItems as pages of eight buttons, four per row, in a ViewPager.
 * Closing always plays a slide-out animation first. Subclasses fill mDatas, usually through
 * newDate, and then call displayMenu. Tapping a button puts that item's type into the activity
 * result and closes the menu; the shadow, the cancel text and the back key close it without a
 * result.
 */
package com.zalsatec.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.MenuItem;
import com.zalsatec.view.WrapContentHeightViewPager;
import com.zalsatec.view.adapter.FileButtonAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseMenuActivity extends BaseActivity implements FileButtonAdapter.FileButtonListener {

    /**
     * Read by displayMenu, which gives the whole list to every page's FileButtonAdapter together
     * with that page's index.
     */
    public List<MenuItem> mDatas = new ArrayList<>();

    private LayoutInflater inflater;
    private TextView cancelView;//取消
    public TextView mFileName;//文件名
    private View shadowView;//阴影

    public LinearLayout mPulldownMenu;//菜单
    private RelativeLayout operationView;//操作
    private Animation hideAnimation;//隐藏动画
    private Animation showAnimation;//显示动画
    private RadioGroup radioGroup; //多页分页标识符
    private RadioButton firstPageButton; //当多页时第一页指示符
    private RadioButton secondPageButton; //当多页时第二页指示符

    /**
     * Replaced on each displayMenu call and read by the page-change listener to decide whether the
     * page indicator applies.
     */
    private List<View> pageViews;//多页viewpager中在children view

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_filelist);
        initViews();
    }

    private void initViews() {
        shadowView = findViewById(R.id.view_shadow);
        mPulldownMenu = (LinearLayout) findViewById(R.id.pulldowm_menu);
        loadAnimations();
        // loadAnimations must run before this line, because showAnimation is null until then.
        mPulldownMenu.startAnimation(showAnimation);
        operationView = (RelativeLayout) findViewById(R.id.view_file_operation);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        mFileName = (TextView) findViewById(R.id.tv_file_name);
        radioGroup = (RadioGroup) findViewById(R.id.rg_round_operation_list);
        firstPageButton = (RadioButton) findViewById(R.id.rb_first_page);
        secondPageButton = (RadioButton) findViewById(R.id.rb_second_page);

        pageViews = new ArrayList<>();
        inflater = getLayoutInflater();
        setClickListeners();
        // This hook runs last, after all views are found, so subclass overrides can already use
        // mPulldownMenu and mFileName.
        addChildView();
    }

    /** Subclasses with their own menu content add it to mPulldownMenu here (called from onCreate). */
    public void addChildView() {
    }

    private void loadAnimations() {
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_to_down);
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_to_up);
    }

    private void setClickListeners() {
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The type given here is what onClick later returns to the caller in the result extra.
     */
    public MenuItem newDate(String name, int resId, int type) {
        MenuItem item = new MenuItem(name, resId, type);
        return item;
    }

    @Override
    public void onBackPressed() {
        // finish is delayed until the slide-out animation ends. overridePendingTransition(0, 0)
        // then suppresses the default window transition so it does not play on top of the
        // slide-out.
        mPulldownMenu.startAnimation(hideAnimation);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void displayMenu() {
        // The root of this layout is the pager itself, which is why the inflated view is cast
        // directly.
        View view = View.inflate(this, R.layout.layout_filelist_button_viewpager, null);

        WrapContentHeightViewPager viewPager = (WrapContentHeightViewPager) view;
        // Any earlier pager is removed first, so calling displayMenu again replaces the menu
        // instead of stacking a second one.
        operationView.removeAllViews();
        pageViews = new ArrayList<>();
        operationView.addView(view);

        // 每页8个按钮
        int countPage = (int) Math.ceil((mDatas.size() * 1.0) / 8);

        // 每行4列
        int columnWidth = (int) Math.ceil((getResources().getDisplayMetrics().widthPixels * 1.0)
                / 4.0);

        for (int i = 0; i < countPage; i++) {

            GridView gridView = (GridView) inflater.inflate(R.layout.layout_filelist_button_gradview, viewPager,
                    false);
            gridView.setColumnWidth(columnWidth);
            gridView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth));

            // Every page gets its own adapter with page index i, and this activity as the click
            // listener for its buttons.
            FileButtonAdapter buttonAdapter = new FileButtonAdapter(this, mDatas, i);
            buttonAdapter.setOnButtonClickListener(this);
            gridView.setAdapter(buttonAdapter);
            pageViews.add(gridView);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the first two pages have indicator buttons; selecting any later page leaves
                // the check unchanged.
                if (pageViews.size() > 1) {
                    if (position == 0) {
                        firstPageButton.setChecked(true);
                    } else if (position == 1) {
                        secondPageButton.setChecked(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(new FileListButtonViewPagerAdapter(pageViews));
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // between one-page and multi-page menus.
        if (pageViews.size() > 1) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            radioGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(MenuItem menuItem) {
        Intent intent = new Intent();
        intent.putExtra("box_intent_pull_down_menu_type", menuItem.type);
        // The item type travels with RESULT_CANCELED, so the caller has to read the extra rather
        // than test for RESULT_OK.
        setResult(Activity.RESULT_CANCELED, intent);
        onBackPressed();
    }

    /**
     * Pages are views built in advance. instantiateItem returns the view itself as the page key,
     * which is why isViewFromObject compares by identity.
     */
    public class FileListButtonViewPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        public FileListButtonViewPagerAdapter(List<View> views) {
            this.pageViews = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            // A null list is treated as having no pages.
            if (pageViews == null) {
                return 0;
            } else {
                return pageViews.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
