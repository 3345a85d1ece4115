/*
 * Builds a swipeable help pager and returns it as a view through getView(). The constructor
 * inflates the help layout, sets the page count by device type, and adds a touch listener that
 * moves mIdx one page per horizontal swipe. Every page change goes through refreshPage. It picks
 * the image array from the device type and the mFull flag, and on phones it shows the exit button
 * only on the last page. Callers embed getView() and can call reset to go back to the first page.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.Tools;

public class HelpWidget
{
    private static final String TAG = "HelpActivity";
    private static final boolean mDebug = false;
    private static final int MOVE_LIMIT = 50;
    
    private Activity mActivity = null;
    
    private View mView = null;
    private ImageView mImg = null;
    /**
     * Holds the ACTION_DOWN point so that ACTION_UP can measure the horizontal distance of the
     * swipe.
     */
    private PointF mTouch = new PointF();
    /**
     * Current page index. The swipe handler keeps it in 0..mPages-1, and refreshPage uses it to
     * index whichever drawable array it picks.
     */
    private int mIdx = 0;
    /**
     * The page count matches the array lengths used: 3 on phones for mPhone, and 4 on pads for
     * mPad and mPadLarge.
     */
    private int mPages = 4;
    private boolean mFull = false;
    private Button mExitBtn = null;
    private TextView mTitle = null;
    
    private int mPhone[] = {
    		R.drawable.help_phone_0, R.drawable.help_phone_1, 
    		R.drawable.help_phone_2};
    private int mPad[] = {
    		R.drawable.help_pad_0, R.drawable.help_pad_1, R.drawable.help_pad_2,
    		R.drawable.help_pad_3
    		};
    private int mPadLarge[] = {
    		R.drawable.help_pad_large_0, R.drawable.help_pad_large_1, 
    		R.drawable.help_pad_large_2, R.drawable.help_pad_large_3
    		};
    
    public HelpWidget(Activity activity)
    {
        mActivity = activity;
        mView = mActivity.getLayoutInflater().inflate(R.layout.help, null);

        mImg = (ImageView)mView.findViewById(R.id.img_help);
        mTitle = (TextView)mView.findViewById(R.id.txt_help_title);
        if (!Tools.isPad(mActivity)) {
        	mTitle.setVisibility(View.GONE);
        	mPages = 3;
        } else {
        	mPages = 4;
        }
        mExitBtn = (Button)mView.findViewById(R.id.help_exit);
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
        		mActivity.finish();
			}
        });
        
        mImg.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			mTouch.x = event.getX();
        			mTouch.y = event.getY();
        		} else if (event.getAction() == MotionEvent.ACTION_UP) {
        			// A rightward drag of more than MOVE_LIMIT pixels goes back one page. For
        			// example, down at x=100 and up at x=180 gives 80 > 50, so mIdx drops by one.
        			// Drags of 50 pixels or less in either direction change nothing.
        			if ((event.getX() - mTouch.x) > MOVE_LIMIT) {
        				if (mIdx > 0) {
        					mIdx--;
        					refreshPage(mFull);
        				}
        			} else if ((event.getX() - mTouch.x) < -MOVE_LIMIT) {
                        if (mIdx < mPages - 1) {
                            mIdx++;
                            refreshPage(mFull);
                        }
        			}
        			
        			System.gc();
        		}
        		// Returning true consumes the event, so this listener also receives the ACTION_UP
        		// that follows an ACTION_DOWN.
        		return true;
        	}
        });
        
        refreshPage(mFull);
    }
    
    public View getView() {
        return mView;
    }
    
    public void reset(boolean full) {
    	mIdx = 0;
    	refreshPage(full);
    }
    
    public void refreshPage(boolean full) {
    	// Stores the flag so later swipes keep showing the same large or normal pad image set.
    	mFull = full;
    	if (Tools.isPad(mActivity)) {
            if (mFull) {
                mImg.setImageResource(mPadLarge[mIdx]);
            } else {
                mImg.setImageResource(mPad[mIdx]);
            }
            mExitBtn.setVisibility(View.GONE);
        } else {
        	mImg.setImageResource(mPhone[mIdx]);
        	if (mIdx == mPages - 1) {
        		mExitBtn.setVisibility(View.VISIBLE);
        	} else {
        		mExitBtn.setVisibility(View.GONE);
        	}
        }

    	System.gc();
    }

}
