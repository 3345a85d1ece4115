/*
 * Callback pair: a no-argument call and a check of the item at a position.
 */
package com.zalsatec.model.listener2;

import com.zalsatec.model.FileEntry;

public interface WebCallback {

    void callBackFunction();

    void checkItemListener(int position, FileEntry row);

}
