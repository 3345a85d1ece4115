/*
 * Shows a three-page image guide in a ViewPager and opens AuthActivity from the button on its last
 * page. The pages are inflated once in onCreate and kept in the pages array. The adapter only adds
 * and removes those same views as the pager asks for them.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;

/**
 * 帮助
 */
public class HelpActivity extends BaseKickActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private View[] pages;

    //导航图片
    private static final int[] guideImages = {
            R.drawable.help_phone_1,
            R.drawable.help_phone_2,
            R.drawable.help_phone_3,
    };

    public HelpActivity() {
        // Sized from guideImages, so each image gets one page slot.
        pages = new View[guideImages.length];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        for(int i = 0; i < pages.length; i ++){
            View page = View.inflate(this, R.layout.layout_guide_pager, null);
            ImageView img = (ImageView) page.findViewById(R.id.imageView);
            img.setImageResource(guideImages[i]);

            //最后一页显示进入按钮
            if(i == pages.length - 1){
                // Only the last page shows the enter button, and only that button gets this
                // activity as its click listener.
                Button button = ((Button) page.findViewById(R.id.enter));
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);
            }
            pages[i] = page;
        }


        viewPager.setAdapter(new PagerAdapter() {

            public int getCount(){
                return pages.length;
            }

            // Detaches the stored page without discarding it, so instantiateItem can add the same
            // view again later.
            public void destroyItem(ViewGroup container, int position, Object object){
                container.removeView(pages[position]);
            }

            public Object instantiateItem(ViewGroup container, int position){
                View view = pages[position];
                container.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                return view;
            }

            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });
    }

    /**
     * Reached only from the last page's enter button; it opens login with a slide transition and
     * closes the guide, so back does not return to it.
     */
    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, AuthActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        this.finish();
    }
}
