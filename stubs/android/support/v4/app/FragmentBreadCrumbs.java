// Stand-in for the support library's fragment breadcrumbs, which no served support library holds: a row of crumbs
// for the support fragment manager's back stack, the top title first, then each entry's breadcrumb title. A crumb
// of an entry is clickable once a click listener is set: the listener is told, and unless it takes the click, the
// back stack is popped back to that entry.
package android.support.v4.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentBreadCrumbs extends LinearLayout implements FragmentManager.OnBackStackChangedListener {

    public interface OnBreadCrumbClickListener {
        /** True when the listener has handled the click; false lets the crumbs pop the back stack to the entry. */
        boolean onBreadCrumbClick(FragmentManager.BackStackEntry backStackEntry, int flags);
    }

    private FragmentActivity activity;
    private CharSequence title;
    private OnBreadCrumbClickListener listener;

    public FragmentBreadCrumbs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Follows this activity's support back stack. */
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
        activity.getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateCrumbs();
    }

    /** The first crumb, standing for the level below the back stack; null or empty shows none. */
    public void setTitle(CharSequence title, CharSequence shortTitle) {
        this.title = title;
        updateCrumbs();
    }

    public void setOnBreadCrumbClickListener(OnBreadCrumbClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackStackChanged() {
        updateCrumbs();
    }

    private void updateCrumbs() {
        removeAllViews();
        if (title != null && title.length() > 0) {
            addCrumb(title, null);
        }
        final FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            addCrumb(fm.getBackStackEntryAt(i).getBreadCrumbTitle(), fm.getBackStackEntryAt(i));
        }
    }

    private void addCrumb(CharSequence text, final FragmentManager.BackStackEntry entry) {
        if (getChildCount() > 0) {
            TextView separator = new TextView(getContext());
            separator.setText(" > ");
            addView(separator);
        }
        TextView crumb = new TextView(getContext());
        crumb.setText(text == null ? "" : text);
        if (entry != null) {
            crumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && !listener.onBreadCrumbClick(entry, 0)) {
                        activity.getSupportFragmentManager().popBackStack(entry.getId(), 0);
                    }
                }
            });
        }
        addView(crumb);
    }
}
