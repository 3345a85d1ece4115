/*
 * Base for bottom-sheet operation menus that slide up over a shadow. A subclass fills mDatas and
 * then calls displayMenu, which splits the entries into grid pages of up to eight inside a
 * ViewPager. A two-button indicator marks the current page. Choosing an entry sets its type code
 * as the result. Back, a tap on the shadow, and Cancel all close the menu through onBackPressed,
 * which plays a slide-down animation before finishing.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.PullDownMenuItem;
import com.zalsatec.view.WrapContentHeightViewPager;
import com.zalsatec.view.adapter.MenuGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseOperationMenuActivity extends BaseKickActivity implements MenuGridAdapter.OnMenuItemClickListener {
    private LinearLayout pulldownMenuLayout;
    private View shadowView;
    private RelativeLayout fileOperationLayout;

    private RadioGroup pageIndicatorGroup;
    /**
     * Replaced by displayMenu on each call; the page-change listener reads it to decide whether
     * the indicator applies.
     */
    private List<View> pageViews;
    private RadioButton firstPageButton;
    private RadioButton secondPageButton;
    private TextView cancelView;
    public TextView mFileName;

    private Animation slideUpAnimation;
    private Animation slideDownAnimation;

    private LayoutInflater layoutInflater;

    /**
     * Shared with subclasses, which add entries before calling displayMenu. Entries added
     * afterwards do not appear until displayMenu runs again.
     */
    public List<PullDownMenuItem> mDatas = new ArrayList<PullDownMenuItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_filelist);
        initViews();
    }

    private void initViews() {
        shadowView = findViewById(R.id.view_shadow);
        pulldownMenuLayout = (LinearLayout) findViewById(R.id.pulldowm_menu);
        initAnimations();
        // The slide-up starts as soon as the views are found, so the menu animates in on open.
        pulldownMenuLayout.startAnimation(slideUpAnimation);

        fileOperationLayout = (RelativeLayout) findViewById(R.id.view_file_operation);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        mFileName = (TextView) findViewById(R.id.tv_file_name);
        pageIndicatorGroup = (RadioGroup) findViewById(R.id.rg_round_operation_list);
        firstPageButton = (RadioButton) findViewById(R.id.rb_first_page);
        secondPageButton = (RadioButton) findViewById(R.id.rb_second_page);

        pageViews = new ArrayList<View>();
        layoutInflater = getLayoutInflater();

        initListeners();
    }

    private void initAnimations() {
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_to_down);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_to_up);
    }

    private void initListeners() {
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
     * Builds an entry from a label, an icon resource and the type code that onClick sends back.
     */
    public PullDownMenuItem newDate(String title, int resId, int type) {
        return new PullDownMenuItem(title, resId, type);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The activity finishes only when the slide-down
        // animation ends, so the menu visibly slides away first.
        pulldownMenuLayout.startAnimation(slideDownAnimation);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                BaseOperationMenuActivity.this.finish();
                // Zero transition resources turn off the window animation, leaving the slide as
                // the only effect.
                BaseOperationMenuActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    public void displayMenu() {
        WrapContentHeightViewPager viewPager = (WrapContentHeightViewPager) View.inflate(BaseOperationMenuActivity.this, R.layout.layout_filelist_button_viewpager, null);
        // Clears any earlier pager and starts a fresh page list, so a second call builds new pages.
        fileOperationLayout.removeAllViews();
        pageViews = new ArrayList<View>();
        fileOperationLayout.addView(viewPager);
        // at most 8 menu items per page
        int pageNumber = (int) Math.ceil(mDatas.size() * 1.0 / 8);
        // A quarter of the screen width, rounded up. For example, 1080 px gives 270, used below as
        // the column width and as the grid's height.
        int width = (int) Math.ceil(getResources().getDisplayMetrics().widthPixels * 1.0 / 4);
        for (int i = 0; i < pageNumber; i++) {
            GridView view = (GridView) layoutInflater.inflate(R.layout.layout_filelist_button_gradview, viewPager, false);
            view.setColumnWidth(width);
            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, width));
            // Each adapter gets the whole list plus its page index i, and every page reports
            // clicks back to this activity.
            MenuGridAdapter adapter = new MenuGridAdapter(BaseOperationMenuActivity.this, mDatas, i);
            adapter.setOnMenuItemClickListener(BaseOperationMenuActivity.this);
            view.setAdapter(adapter);
            pageViews.add(view);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator has only two buttons. Positions above 1 leave it unchanged, and it
                // is not touched when there is a single page.
                if (pageViews.size() > 1) {
                    if (position == 0) {
                        firstPageButton.setChecked(true);
                    } else if (position == 1) {
                        secondPageButton.setChecked(true);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setAdapter(new FileListButtonViewPagerAdapter(pageViews));
        // The indicator is shown only with two or more pages. INVISIBLE keeps its space in the
        // layout, so the sheet's height stays the same.
        if (pageViews.size() > 1) {
            pageIndicatorGroup.setVisibility(View.VISIBLE);
        } else {
            pageIndicatorGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(PullDownMenuItem item) {

        // Default behaviour: the type code goes into the result extra with result code 0, then the
        // menu closes.
        final Intent intent = new Intent();
        intent.putExtra("box_intent_pull_down_menu_type", item.type);

        setResult(0, intent);
        onBackPressed();
    }

    /**
     * Serves the prebuilt page views. Each view is itself the key object, so isViewFromObject
     * compares by identity, and views are added or removed by position.
     */
    public class FileListButtonViewPagerAdapter extends PagerAdapter {
        private List<View> views;

        public FileListButtonViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
