/*
 * Wraps a name text field with two icon buttons from an inflated layout and swaps the icons as
 * focus moves. Tapping the edit icon focuses the field with the cursor at the end. Gaining focus
 * then shows the clear icon in place of the edit icon, and losing focus swaps them back. The clear
 * icon empties the field, and setText and getText write and read its contents as a plain string.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsatec.R;

public class LinkEditText extends RelativeLayout
{
    private EditText nameEditText;
    private ImageView cleanButton;
    private ImageView editButton;
    private Context context;
    
    public LinkEditText(Context context, AttributeSet set)
    {
        super(context,set);
        this.context = context;
        // Inflating with this as root and attachToRoot true adds the layout's views as children of
        // this RelativeLayout, so the findViewById calls below search that tree.
        View convertView = LayoutInflater.from(context).inflate(R.layout.layout_link_name_input,this,true);
        this.nameEditText = (EditText)convertView.findViewById(R.id.edit_link_name);
        this.cleanButton = (ImageView)convertView.findViewById(R.id.iv_link_name_clean);
        this.editButton = (ImageView)convertView.findViewById(R.id.iv_link_name_edit);
        this.editButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                nameEditText.requestFocus();
                // Setting the selection to the text length puts the cursor after the last
                // character, e.g. at 5 for a five-letter name.
                nameEditText.setSelection(nameEditText.getText().length());
            }
        });
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View paramAnonymousView,boolean paramAnonymousBoolean) {
                // The flag is true when the field gains focus, so after any focus change only one
                // of the two icons is visible.
                if (paramAnonymousBoolean)
                {
                    cleanButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.GONE);
                }
                else
                {
                    cleanButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });
        this.cleanButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                nameEditText.setText("");
            }
        });
    }
    
    public void setText(String text)
    {
        this.nameEditText.setText(text);
    }
    
    public String getText(){
        return this.nameEditText.getText().toString();
    }

    /**
     * Only calls the superclass constructor: no layout is inflated and the fields stay null here.
     */
    public LinkEditText(Context context)
    {
        super(context);
    }
}
