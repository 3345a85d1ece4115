/*
 * Callbacks for creating a file's common or security link, its link history, a link's details, and
 * showing or hiding bottom buttons.
 */
package com.zalsatec.model.listener2;

import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;

public interface LinkActionListener {
    void onCreateCommonLink(FileEntity operatedFile);

    void onCreateSecurityLink(FileEntity operatedFile);
    void onHistoryLink(FileEntity operatedFile);

    void toLinkInfo(LinkInfo linkInfo);

    void startBottomButtonToDisplay();

    void finishBottomButtonDisplaying();
}
