/*
 * Runnable that finds leftover event stores under the platform data directory and reports their
 * contents. run lists candidates through OtherAppDirFilter, and processDbFile picks a reader by
 * name prefix. db14 and db11 stores go to reportLevels, which sends LV0 then LV1 records by
 * priority; db6 and db3 stores go to reportEvents, which loads a buffer. Both attach a SendRecord
 * parsed from the file path. A file is deleted only when its reporter returns true, meaning no
 * exception occurred and nothing is counted as still stored, so a partial send leaves the file for
 * a later run.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;
import android.os.Environment;

import com.lenovo.lps.reaper.sdk.send.SendRecord;
import com.lenovo.lps.reaper.sdk.event.EventStorage;
import com.lenovo.lps.reaper.sdk.report.ReportSender;
import com.lenovo.lps.reaper.sdk.storage.DataCallback;
import com.lenovo.lps.reaper.sdk.storage.DataListener;
import com.lenovo.lps.reaper.sdk.storage.Db14Source;
import com.lenovo.lps.reaper.sdk.storage.db11.Db11Source;
import com.lenovo.lps.reaper.sdk.storage.db3.Db3Source;
import com.lenovo.lps.reaper.sdk.storage.db6.Db6Source;
import com.lenovo.lps.reaper.sdk.storage.db6.EventBuffer;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.io.File;

public final class UpgradeDispatchTask implements Runnable
{

    public UpgradeDispatchTask(Context context)
    {
        this.context = context;
    }

    // The file name carries the other app's info as nine "__"-separated fields.
    private SendRecord parseFileName(String s)
    {
        // The string passed in is the absolute path, so field 0 also holds the directory part and
        // is never read. The limit of 9 keeps any further "__" inside the last field. Example:
        // ".../x__err__tg__k__u__p__3__2__true" gives error "err", tag "tg", key "k", url "u",
        // payload "p", attempts 3, retries 2 and sent true.
        String as[] = s.split("__", 9);
        // Fewer than nine fields returns null, and the callers pass that null straight to
        // ReportSender.send.
        if (as.length != 9)
        {
            GatedLog.warnIfEnabled("UpgradeDispatchTask", (new StringBuilder("invalid file name: ")).append(s).toString());
            return null;
        }
        int i;
        int j;
        // A non-numeric attempts or retries field rejects the whole name, the same as a wrong
        // field count.
        try
        {
            i = Integer.parseInt(as[6]);
            j = Integer.parseInt(as[7]);
        }
        catch (Exception exception)
        {
            GatedLog.warnIfEnabled("UpgradeDispatchTask", (new StringBuilder("invalid file name: ")).append(s).toString());
            return null;
        }
        // Boolean.valueOf yields true only for "true" in any letter case; any other text silently
        // becomes false.
        boolean flag = Boolean.valueOf(as[8]).booleanValue();
        SendRecord sendrecord = new SendRecord();
        sendrecord.setKey(as[3]);
        sendrecord.setTag(as[2]);
        sendrecord.setPayload(as[5]);
        sendrecord.setAttempts(i);
        sendrecord.setRetries(j);
        sendrecord.setUrl(as[4]);
        sendrecord.setErrorMessage(as[1]);
        sendrecord.setSent(flag);
        GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("otherAppInfo: ")).append(sendrecord.toString()).toString());
        return sendrecord;
    }

    private void processDbFile(File file)
    {
        boolean reported;
        String path;
        String fileName;
        path = file.getAbsolutePath();
        fileName = file.getName();
        // Skips entries removed since listing and directories that the filter let through.
        if (!file.exists() || file.isDirectory())
        {
            return;
        }
        // Both db14 prefixes share one reader. A name that matches no branch counts as not
        // reported and is kept.
        if (fileName.startsWith("lenovo_reaper.db14") || fileName.startsWith("lenovo_game.db14"))
        {
            reported = reportLevels(path, new Db14Source());
        } else
        if (fileName.startsWith("lenovo_reaper.db11"))
        {
            reported = reportLevels(path, new Db11Source());
        } else
        if (fileName.startsWith("lenovo_reaper.db6"))
        {
            reported = reportEvents(path, new Db6Source());
        } else
        if (fileName.startsWith("lenovo_reaper.db3"))
        {
            reported = reportEvents(path, new Db3Source());
        } else
        {
            reported = false;
        }
        // The boolean result of delete is ignored, so a file that fails to delete is reported
        // again on the next run.
        if (reported)
        {
            file.delete();
        }
    }

    /**
     * Sends LV0 records, then LV1, each from its own query. It returns true only when both counts
     * read afterwards are zero, and any exception returns false so the caller keeps the file.
     */
    private boolean reportLevels(String s, EventStorage eventstorage)
    {
        int i;
        int k;
        try
        {
            DataCallback datacallback = new DataCallback(s);
            eventstorage.addListener(new DataListener());
            eventstorage.addCallback(datacallback);
            eventstorage.clear();
            ReportSender reportsender = new ReportSender();
            SendRecord sendrecord = parseFileName(s);
            int l = reportsender.send(eventstorage.queryByPriority(LogLevel.LV0), sendrecord);
            // The number that send returns is handed to insert with the same level. Success is
            // decided by the later countByPriority calls, not by this number.
            eventstorage.insert(l, LogLevel.LV0);
            GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("report data of lv0: ")).append(l).toString());
            int j = reportsender.send(eventstorage.queryByPriority(LogLevel.LV1), sendrecord);
            eventstorage.insert(j, LogLevel.LV1);
            GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("report data of lv1: ")).append(j).toString());
            i = eventstorage.countByPriority(LogLevel.LV0);
            k = eventstorage.countByPriority(LogLevel.LV1);
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause("UpgradeDispatchTask", "", exception);
            return false;
        }
        // Example: 0 LV0 and 0 LV1 left gives true and the file is deleted; 0 and 2 left gives
        // false.
        return i + k <= 0;
    }

    private boolean reportEvents(String s, Db6Source db6source)
    {
        int i;
        try
        {
            DataCallback datacallback = new DataCallback(s);
            // The buffer is built with the argument 1000 (0x3e8). Db3 stores arrive here too,
            // through the Db6Source parameter type.
            db6source.setBuffer(new EventBuffer(0x3e8));
            db6source.setCallback(datacallback);
            db6source.load();
            GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("events num: ")).append(db6source.count()).toString());
            ReportSender reportsender = new ReportSender();
            SendRecord sendrecord = parseFileName(s);
            // i is reused. It first holds the number that send reports, which goes to
            // markReported, and then the count still loaded, which alone decides the result.
            i = reportsender.send(db6source.getEvents(), sendrecord);
            GatedLog.infoIfEnabled("UpgradeDispatchTask", (new StringBuilder("report events num: ")).append(i).toString());
            db6source.markReported(i);
            i = db6source.count();
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause("UpgradeDispatchTask", exception.getMessage(), exception);
            return false;
        }
        // Example: 40 events loaded, then count() reading 0 after markReported gives true; a count
        // of 5 gives false.
        return i <= 0;
    }

    private File[] listOtherAppFiles(File file)
    {
        return file.listFiles(new OtherAppDirFilter(this));
    }

    @Override
    public void run()
    {
        // The folder is the platform data directory plus "/data/files/"; with a data directory of
        // /data that is /data/data/files/.
        File file = new File((new StringBuilder(String.valueOf(Environment.getDataDirectory().getAbsolutePath()))).append("/data/files/").toString());
        if (file.exists())
        {
            File afile[] = listOtherAppFiles(file);
            // listFiles returns null when the folder can't be listed, and then nothing happens.
            // Otherwise each file is handled fully, in listed order, before the next one.
            if (afile != null)
            {
                int j = afile.length;
                int i = 0;
                while (i < j) 
                {
                    File file1 = afile[i];
                    processDbFile(file1);
                    i++;
                }
            }
        }
    }

    private Context context;
}
