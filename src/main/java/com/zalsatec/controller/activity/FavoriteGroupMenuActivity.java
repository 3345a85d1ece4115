/*
 * Shows a bottom popup menu listing favorite groups for the FileEntity passed in the intent. A
 * FavoriteGroupAdapter is created and handed, together with the activity, to
 * FavoriteGroupController, which receives the folder and loads the groups; row clicks and the
 * add-group button are forwarded to that controller. The popup slides up on open, and closing
 * slides it down and finishes only when that animation ends, with no window transition.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.favorite.FavoriteGroupController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.view.adapter.FavoriteGroupAdapter;

public class FavoriteGroupMenuActivity extends BaseKickActivity {
    private ListView listView;
    private FavoriteGroupAdapter adapter;
    private FavoriteGroupController presenter;
    private FileEntity menuData;
    private LinearLayout popupMenu;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;


    /**
     * One listener serves three views; back and the shadow both go through onBackPressed so they
     * get the exit animation.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                case R.id.view_shadow:
                    onBackPressed();
                    break;
                case R.id.add_group:
                    presenter.onAddGroupClick();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_collect_group_menu);
        menuData = (FileEntity) getIntent().getSerializableExtra(
                "box_intent_pull_down_menu_data");
        popupMenu = (LinearLayout) findViewById(R.id.bottom_popup_menu);
        // The animations must be loaded before startAnimation is called, or slideUpAnimation would
        // still be null.
        loadAnimations();
        popupMenu.startAnimation(slideUpAnimation);

        View shadowView = findViewById(R.id.view_shadow);
        listView = (ListView) findViewById(R.id.list);

        ImageButton backButton = (ImageButton) findViewById(R.id.back);
        ImageButton addGroupButton = (ImageButton) findViewById(R.id.add_group);
        shadowView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        addGroupButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row position is passed; the controller turns it into a group.
                presenter.onItemSelected(position);
            }
        });

        adapter = new FavoriteGroupAdapter(this);
        // The item listener reads the presenter field when a click arrives, so assigning it here,
        // after the listener is registered, is enough.
        presenter = new FavoriteGroupController(this, adapter);
        listView.setAdapter(adapter);
        // menuData is null when the intent carries no such extra.
        presenter.setFolder(menuData);
        presenter.loadFavoriteGroups();
    }

    private void loadAnimations() {
        slideDownAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_translate_to_down);
        slideUpAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_translate_to_up);
    }

    @Override
    public void onBackPressed() {
        // The activity stays open while the popup slides down; finish runs in onAnimationEnd, and
        // overridePendingTransition(0, 0) turns off the default close animation.
        popupMenu.startAnimation(slideDownAnimation);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                FavoriteGroupMenuActivity.this.finish();
                FavoriteGroupMenuActivity.this.overridePendingTransition(0, 0);
            }
        });
    }
}
