/*
 * Slide-up approval panel that lists users parsed from a JSON array and collects a free-text note.
 * setApprovalUsrsInfo fills approvalUsers, refreshes ApprovalUserAdapter and caps the list height.
 * show or toggleMenu makes the root, shadow and panel visible and slides the panel up into place.
 * Every close path (shadow tap, sure, cancel, hideMenu) plays showAnimation, whose end handler
 * hides all three views and then acts on pendingAction, which the buttons set just before starting
 * it. Only a sure tap reaches ApprovalInfoListener, which receives the text of infoEdit.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.util.ListViewUtil;
import com.zalsatec.view.AvatarDrawable;
import com.zalsatec.model.link.LinkSummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkApprovalMenu extends RelativeLayout {

  private View shadowView;

  private LinearLayout pulldownMenu;

  private TranslateAnimation showAnimation;

  private TranslateAnimation hideAnimation;

  /**
   * Values for pendingAction; 0 means the panel was closed without a choice.
   */
  private final int actionSure = 1;

  private final int actionCancel = 2;

  /**
   * Set by the sure and cancel buttons and read only when the slide-out animation ends, so the
   * callback runs after the panel is gone; reset to 0 there so a later shadow tap or hideMenu call
   * fires nothing.
   */
  private int pendingAction = 0;

  public ApprovalInfoListener listener;

  private ListView approvalListView;

  private TextView cancelView;

  private TextView sureView;

  /**
   * Receives the note typed into infoEdit when the panel closes through the sure button.
   */
  public interface ApprovalInfoListener {
    public void onapprovalInfo(String approvalInfo);
  }

  private ApprovalUserAdapter adapter;

  Context context;

  private EditText infoEdit;

  /**
   * Backing list for the adapter; emptied and refilled by setApprovalUsrsInfo.
   */
  private List<LinkSummary> approvalUsers = new ArrayList<LinkSummary>();

  /**
   * Caches the three row views in the row's tag so recycled rows skip findViewById.
   */
  class ApprovalUserHolder {
    TextView initialText;
    TextView nameText;
    TextView slugText;
  }

  class ApprovalUserAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return approvalUsers.size();
    }

    @Override
    public Object getItem(int position) {
      return approvalUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinkSummary item = (LinkSummary) getItem(position);
      ApprovalUserHolder holder;
      // A null convertView means there is no row to reuse, so one is inflated and its holder
      // attached; otherwise the holder stored earlier is read back.
      if (convertView == null) {
        convertView = View.inflate(context, R.layout.layout_item_approval_user, null);
        holder = new ApprovalUserHolder();
        holder.initialText = (TextView) convertView.findViewById(R.id.tv_approval_user_xing);
        holder.nameText = (TextView) convertView.findViewById(R.id.tv_approval_user_name);
        holder.slugText = (TextView) convertView.findViewById(R.id.tv_approval_user_slug);
        convertView.setTag(holder);
      } else {
        holder = (ApprovalUserHolder) convertView.getTag();
      }
      // First character of the name, or blank for a null or empty name so substring cannot throw.
      holder.initialText.setText(item.linkName == null || item.linkName.isEmpty() ? ""
          : item.linkName.substring(0, 1));
      AvatarDrawable drawable = new AvatarDrawable();
      // An unrecognised or empty color string is caught here, so the drawable is used without a
      // setColor call instead of the row failing.
      try {
        drawable.setColor(Color.parseColor(item.linkCode));
      } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
      // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
      if (Build.VERSION.SDK_INT < 16) {
        holder.initialText.setBackgroundDrawable(drawable);
      } else {
        holder.initialText.setBackground(drawable);
      }
      holder.nameText.setText(item.linkName);
      holder.slugText.setText(item.linkUrl);
      return convertView;
    }

  }

  public LinkApprovalMenu(Context context) {
    super(context);
    initView(context);
  }

  public LinkApprovalMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public LinkApprovalMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  /**
   * Keeps the context for row inflation in the adapter, then binds the views before the animation
   * and click setup that reference them, and attaches the still empty adapter.
   */
  private void initView(Context context) {
    this.context = context;
    View.inflate(context, R.layout.layout_link_approval_menu, this);
    shadowView = findViewById(R.id.view_shadow);
    pulldownMenu = (LinearLayout) findViewById(R.id.share_link_pulldown_menu);
    approvalListView = (ListView) findViewById(R.id.listview_approval);
    infoEdit = (EditText) findViewById(R.id.et_approval_info);
    cancelView = (TextView) findViewById(R.id.tv_cancel);
    sureView = (TextView) findViewById(R.id.tv_sure);
    adapter = new ApprovalUserAdapter();
    approvalListView.setAdapter(adapter);
    initAnimations();
    initClickListeners();
  }

  /**
   * Sets the list height to the smaller of two ListViewUtil measurements, the second taken with a
   * count of 3, so the list never takes more than that second measure.
   */
  private void adjustListHeight() {
    int height = ListViewUtil.getListViewHeight(approvalListView);
    ViewGroup.LayoutParams params = approvalListView.getLayoutParams();
    int tempHeight = ListViewUtil.getListViewHeight(approvalListView, 3);
    if (height < tempHeight) {
      params.height = height;
      approvalListView.setLayoutParams(params);
    } else {
      params.height = tempHeight;
      approvalListView.setLayoutParams(params);
    }
  }

  /**
   * showAnimation moves the panel from its place down by its own height and hideAnimation moves it
   * back up from there, both in 200 ms; fill-after keeps the panel at the end position once each
   * finishes.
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

      // Views are hidden first so the panel is gone before the callback runs; while the slide-out
      // plays the panel is still VISIBLE, so isShowing stays true and show() does nothing until
      // this point.
      @Override
      public void onAnimationEnd(Animation arg0) {
        pulldownMenu.setVisibility(View.GONE);
        shadowView.setVisibility(View.GONE);
        setVisibility(View.GONE);
        // Cancel needs no callback; the panel simply closes.
        if (pendingAction == actionSure) {
          String approvalInfo = infoEdit.getText().toString();
          listener.onapprovalInfo(approvalInfo);
        } else if (pendingAction == actionCancel) {

        }
        pendingAction = 0;
      }
    });
  }

  public void setOnApprovalInfoListener(ApprovalInfoListener listener) {
    this.listener = listener;
  }

  private void initClickListeners() {
    // A shadow tap leaves pendingAction as it is, normally 0, so closing this way fires no
    // callback.
    shadowView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pulldownMenu.startAnimation(showAnimation);
      }
    });

    sureView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = actionSure;
        pulldownMenu.startAnimation(showAnimation);
      }
    });

    cancelView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = actionCancel;
        pulldownMenu.startAnimation(showAnimation);
      }
    });
  }

  /**
   * Uses the same slide-out as the shadow, so it fires no callback unless a button tap is still
   * pending.
   */
  public void hideMenu() {
    pulldownMenu.startAnimation(showAnimation);
  }

  /**
   * GONE marks the closed state: opening makes the root, shadow and panel visible before sliding
   * in; any other state slides out.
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

  public void hide() {
    hideMenu();
  }

  public boolean isShowing() {
    return pulldownMenu.getVisibility() == View.VISIBLE;
  }

  /**
   * Clearing first means each call replaces the list. Each element maps profile_color to linkCode,
   * name to linkName, slug to linkUrl and userid to linkType, with opt defaults for missing keys.
   * On malformed JSON the exception is logged and neither the adapter nor the height is refreshed.
   */
  public void setApprovalUsrsInfo(String json) {
    approvalUsers.clear();
    try {
      JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); i++) {
        LinkSummary summary = new LinkSummary();
        JSONObject obje = jsonArray.optJSONObject(i);
        summary.linkCode = obje.optString("profile_color");
        summary.linkName = obje.optString("name");
        summary.linkUrl = obje.optString("slug");
        summary.linkType = obje.optInt("userid");
        approvalUsers.add(summary);
      }
      // Height is adjusted after the notify so it is measured with the new rows.
      adapter.notifyDataSetChanged();
      adjustListHeight();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
