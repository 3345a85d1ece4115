/*
 * Asks where an archive should be extracted and reports the answer only through the result code:
 * 21 for the current folder, 22 to go and pick another folder, 0 from the back button. The caller
 * must pass the parent FileEntity under box_intent_parent_fileentity, because initViews reads its
 * name, path and pathType to label the current-folder option.
 */
package com.zalsatec.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.model.FileEntity;

/**
 * 解压选择到当前目录还是选择目标目录后跳转，就这个作用而已
 */
public class ChoseExtractPositionActivity extends BaseActivity{
    /**
     * Result codes for the two choices; the back button returns 0 instead.
     */
    public static final int EXTRACTPOSITION_CURRENT = 21;
    public static final int EXTRACTPOSITION_TO_CHOSE = 22;
    
    private LinearLayout extractToCurrentLayout;
    private TextView extractToCurrentText;
    private RelativeLayout extractToChoseLayout;
    private ImageButton backButton;
    
    private FileEntity parentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_activity_chose_extract_position);
        parentFile = (FileEntity) this.getIntent().
            getSerializableExtra("box_intent_parent_fileentity");
        
        initViews();
    }
    
    private void initViews(){
        TextView title = (TextView)findViewById(R.id.activity_title);
        title.setText(R.string.text_please_chose_extract_position);
        
        backButton = (ImageButton)findViewById(R.id.back);
        
        extractToCurrentLayout = (LinearLayout)findViewById(R.id.rel_extract_to_current);
        extractToCurrentText = (TextView)findViewById(R.id.tv_extract_to_current);
        
        extractToChoseLayout = (RelativeLayout)findViewById(R.id.rel_extract_to_chose);
        
        extractToCurrentLayout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View p1) {
                    setResult(EXTRACTPOSITION_CURRENT);
                    finish();
                }
            });
        
        extractToChoseLayout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View p1) {
                    setResult(EXTRACTPOSITION_TO_CHOSE);
                    finish();
                }
            });
            
        backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View p1) {
                    setResult(0);
                    finish();
                }
            });
        
        // The folder's own name is used unless its path is "/", where the pathType picks a
        // localized space name; for example, pathType "self" at "/" shows the personal files
        // label. A root with any other pathType keeps its name.
        String position_name = parentFile.name;
        
        if("/".equals(parentFile.path)){
            if("ent".equals(parentFile.pathType)){
                position_name = getString(R.string.menu_disk);
            }else if("self".equals(parentFile.pathType)){
                position_name = getString(R.string.menu_personalfile);
            }else if("share_out".equals(parentFile.pathType)){
                position_name = getString(R.string.menu_personalshare);
            }else if("share_in".equals(parentFile.pathType)){
                position_name = getString(R.string.menu_receivedshare);
            }
        }
        
        // The chosen name is placed into the extract-to-current label through a format string.
        extractToCurrentText.setText(String.format(getString(R.string.text_extract_package_position),
                   position_name));
    }
}
