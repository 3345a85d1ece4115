/*
 * Slide-up picture source menu with three choices, from box, from library and cancel, forwarded to
 * a TaskListener. toggleMenu or show makes the root, shadow and panel visible and slides the panel
 * in. Every close path plays showAnimation, whose end handler hides the views and then dispatches
 * on pendingAction. Box maps to onPrepare, library to onSuccess and cancel to onFailure, each only
 * when a listener is set; a shadow tap closes without a callback.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.listener2.TaskListener;

public class NoteImportPictureMenu extends RelativeLayout {
  private View shadowView;

  private LinearLayout pulldownMenu;

  private TranslateAnimation showAnimation;

  private TranslateAnimation hideAnimation;

  // string resource id of the clicked item, handled once the menu has slid out
  private int pendingAction = 0;

  private TextView fromBoxView;
  private TextView fromLibraryView;
  private TextView cancelView;
  public TaskListener listener;

  public NoteImportPictureMenu(Context context) {
    super(context);
    initView(context);
  }

  public NoteImportPictureMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public NoteImportPictureMenu(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  private void initView(Context context) {
    View.inflate(context, R.layout.layout_importpicture_menu, this);
    shadowView = findViewById(R.id.view_shadow);
    pulldownMenu = (LinearLayout) findViewById(R.id.note_import_picture_menu);
    fromBoxView = (TextView) findViewById(R.id.tv_chose_picture_from_box);
    fromLibraryView = (TextView) findViewById(R.id.tv_chose_picture_from_library);
    cancelView = (TextView) findViewById(R.id.tv_menu_cancel);
    initAnimations();
    initClickListeners();
  }

  /**
   * showAnimation slides the panel down by its own height and hideAnimation slides it back up,
   * each in 200 ms, with fill-after keeping the end position.
   */
  private void initAnimations() {
    showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 1);
    showAnimation.setDuration(200);
    showAnimation.setFillAfter(true);
    hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
        Animation.RELATIVE_TO_SELF, 0);
    hideAnimation.setDuration(200);
    hideAnimation.setFillAfter(true);
    showAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation arg0) {
      }

      @Override
      public void onAnimationRepeat(Animation arg0) {
      }

      // Hiding happens before dispatch so the listener runs with the menu already gone; resetting
      // pendingAction to 0 afterwards, a value no resource id takes, stops a later shadow tap from
      // repeating the last choice.
      @Override
      public void onAnimationEnd(Animation arg0) {
        pulldownMenu.setVisibility(View.GONE);
        shadowView.setVisibility(View.GONE);
        setVisibility(View.GONE);
        if (pendingAction == R.string.note_chose_picture_from_box) {
          if (listener != null) {
            listener.onPrepare();
          }
        } else if (pendingAction == R.string.note_chose_picture_from_library) {
          if (listener != null) {
            listener.onSuccess();
          }
        } else if (pendingAction == R.string.cancel) {
          if (listener != null) {
            listener.onFailure();
          }
        }
        pendingAction = 0;
      }
    });
  }

  private void initClickListeners() {
    // A shadow tap leaves pendingAction at 0, so the menu closes with no callback.
    shadowView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pulldownMenu.startAnimation(showAnimation);
      }
    });

    // Each item stores its own string resource id as the key the end handler matches on, then
    // starts the same slide-out.
    fromBoxView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = R.string.note_chose_picture_from_box;
        pulldownMenu.startAnimation(showAnimation);
      }
    });

    fromLibraryView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = R.string.note_chose_picture_from_library;
        pulldownMenu.startAnimation(showAnimation);
      }
    });

    cancelView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = R.string.cancel;
        pulldownMenu.startAnimation(showAnimation);
      }
    });
  }

  /**
   * GONE means closed: open by showing the root, shadow and panel before sliding in, otherwise
   * slide out; during a slide-out the panel is still VISIBLE, so a second call restarts the
   * slide-out instead of reopening.
   */
  public void toggleMenu() {
    if (pulldownMenu.getVisibility() == View.GONE) {
      setVisibility(View.VISIBLE);
      shadowView.setVisibility(View.VISIBLE);
      pulldownMenu.setVisibility(View.VISIBLE);
      pulldownMenu.startAnimation(hideAnimation);
    } else {
      pulldownMenu.startAnimation(showAnimation);
    }
  }

  /** Opens the panel unless it is open already. */
  public void show() {
    if (pulldownMenu.getVisibility() == View.GONE) toggleMenu();
  }

  /**
   * Replaces any earlier listener; null is accepted because every dispatch checks it first.
   */
  public void setOnImportPictureItemClickListener(TaskListener listener) {
    this.listener = listener;
  }
}
