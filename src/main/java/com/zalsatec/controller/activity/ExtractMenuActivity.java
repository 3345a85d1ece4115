/*
 * Adds the extract menu to the pull-down of BaseMenuActivity and closes it through onBackPressed
 * with result 1001 for the download entry or 1002 for the to-box entry.
 */
package com.zalsatec.controller.activity;

import android.view.View;
import android.widget.TextView;

import com.zalsatec.R;

public class ExtractMenuActivity extends BaseMenuActivity {
    private TextView downloadButton;
    private TextView toBoxButton;

    @Override
    public void addChildView() 
    {
        View childView = View.inflate(this, R.layout.layout_menu_extract, null);
        
        mPulldownMenu.addView(childView);
        
        // The entries are looked up only after the inflated menu is attached, because findViewById
        // searches the activity's view tree.
        downloadButton = (TextView) findViewById(R.id.tv_extract_download);
        toBoxButton = (TextView) findViewById(R.id.tv_extract_to_box);
        
        downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(1001);
                    onBackPressed();
                }
            });
            
        toBoxButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(1002);
                    onBackPressed();
                   
                }
            });
    }

}
