/*
 * File filter that UpgradeDispatchTask passes to File.listFiles. It logs every candidate's
 * absolute path. It accepts only names that start with one of the five db14, db3, db6 or db11
 * prefixes that processDbFile later dispatches on.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.io.File;
import java.io.FileFilter;

final class OtherAppDirFilter
    implements FileFilter
{

    final UpgradeDispatchTask owner;

    OtherAppDirFilter(UpgradeDispatchTask upgradedispatchtask)
    {
        owner = upgradedispatchtask;
    }

    @Override
    public boolean accept(File file)
    {
        GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("file under other app dir: ")).append(file.getAbsolutePath()).toString());
        // Directories with a matching name also pass here, and processDbFile skips them
        // afterwards.
        return file.getName().startsWith("lenovo_reaper.db14") || file.getName().startsWith("lenovo_game.db14") || file.getName().startsWith("lenovo_reaper.db3") || file.getName().startsWith("lenovo_reaper.db6") || file.getName().startsWith("lenovo_reaper.db11");
    }
}
