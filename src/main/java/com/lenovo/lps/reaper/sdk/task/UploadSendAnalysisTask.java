/*
 * BaseTask that uploads stored analysis records in one batch once the store holds at least five
 * pages. doWork checks the page count and calls dispatchAnalyses, which loads the pages and hands
 * them to sendAnalyses. sendAnalyses builds one text line per record, and upload deflates,
 * encrypts, CRC-checksums and sends those bytes over HTTP. setAnalysisStore must be called before
 * doWork, since every path reads analysisStore. The line buffer and CRC32 are static and shared by
 * all instances, so uploads from different instances must not run at the same time.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.AnalysisRecord;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.http.HttpResponse2;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.CryptoUtil;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

public final class UploadSendAnalysisTask extends BaseTask
{

    public UploadSendAnalysisTask()
    {
    }

    public UploadSendAnalysisTask(boolean flag)
    {
        super(flag);
    }

    /**
     * The shared buffer is cleared first so lines from an earlier call are dropped. The two IMEIs
     * and the SDK build are read once per call and repeated on every record's line, followed by
     * the record's start and end time, count, network type, status, bytes and rssi.
     */
    private String buildPayload(AnalysisRecord aanalysisrecord[])
    {
        lineBuffer.delete(0, lineBuffer.length());
        String primaryImei = ReaperConfig.getInstance().getPrimaryImei();
        String secondaryImei = ReaperConfig.getInstance().getSecondaryImei();
        String sdkBuild = ReaperConfig.getInstance().getSdkBuild();
        int j = aanalysisrecord.length;
        for (int i = 0; i < j; i++)
        {
            AnalysisRecord analysisrecord = aanalysisrecord[i];
            Object aobj[] = new Object[10];
            aobj[0] = primaryImei;
            aobj[1] = secondaryImei;
            aobj[2] = sdkBuild;
            aobj[3] = analysisrecord.getStartTime();
            aobj[4] = analysisrecord.getEndTime();
            aobj[5] = analysisrecord.getCount();
            aobj[6] = analysisrecord.getNetworkType();
            aobj[7] = analysisrecord.getStatus();
            aobj[8] = analysisrecord.getBytes();
            aobj[9] = analysisrecord.getRssi();
            lineBuffer.append(String.format("", aobj)).append("\n");
        }

        return lineBuffer.toString();
    }

    private void dispatchAnalyses()
    {
        try
        {
            AnalysisRecord aanalysisrecord[] = analysisStore.loadPages();
            // savePages runs only when sendAnalyses returns a non-zero count, which it does only
            // after a successful upload. An empty load or a failed send leaves the store as it
            // was.
            if (sendAnalyses(aanalysisrecord) == 0)
            {
                GatedLog.infoIfEnabled("UploadSendAnalysisTask", "no reported analysis.");
                return;
            }
            analysisStore.savePages(aanalysisrecord);
            return;
        }
        catch (Exception exception)
        {
            // Exceptions from loading or saving are logged and swallowed, so doWork never throws
            // from this path.
            GatedLog.errorAlways("UploadSendAnalysisTask", (new StringBuilder("some error occured when dispatch. ")).append(exception.getMessage()).toString());
        }
    }

    private boolean hasEnoughAnalyses()
    {
        // Example: 4 pages skips the upload, while 5 or more triggers it.
        return analysisStore.countPages() >= 5;
    }

    private int sendAnalyses(AnalysisRecord aanalysisrecord[])
    {
        // A null or empty batch returns 0, which dispatchAnalyses reads as nothing reported.
        if (aanalysisrecord == null || aanalysisrecord.length == 0)
        {
            return 0;
        }
        try
        {
            upload(buildPayload(aanalysisrecord).getBytes("UTF-8"));
            StringBuilder stringbuilder = new StringBuilder(String.valueOf(aanalysisrecord.length));
            stringbuilder.append(" analysis(s) send success!");
            GatedLog.debugIfEnabled("UploadSendAnalysisTask", stringbuilder.toString());
            // On success it returns the record count. Any exception from upload, including a
            // non-200 status or an unknown host, becomes 0 instead.
            return aanalysisrecord.length;
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause("UploadSendAnalysisTask", "", exception);
            return 0;
        }
    }

    private void upload(byte abyte0[])
        throws Exception
    {
        // An empty payload is rejected before compression, so an empty batch fails as an
        // exception.
        if (abyte0 == null || abyte0.length == 0)
        {
            throw new Exception("bytes empty!");
        }
        abyte0 = SdkUtils.deflate(abyte0);
        // Element 0 of the timestamp pair keys the encryption, and element 1 is sent in the
        // keypreHead header so the receiver gets the matching value.
        String as[] = CryptoUtil.currentTimestampPair();
        abyte0 = CryptoUtil.encryptDes(abyte0, as[0].getBytes("UTF-8"));
        // The checksum covers the final bytes, after compression and encryption. reset is needed
        // because the static CRC32 still holds state from the previous upload.
        crc.reset();
        crc.update(abyte0);
        try
        {
            HttpResponse2 httpresponse2 = HttpExecutor.execute((new HttpRequestBuilder()).setMethod(1).setTimeout(AppInfoProvider.getInstance().getTimeout()).setSecure(AppInfoProvider.getInstance().isSecure()).setUrl(new URL(ReaperConfig.getInstance().getStatisUrl())).setContentType("binary/octet-stream").addHeader("keypreHead", as[1]).addHeader("", String.valueOf(crc.getValue())).setBody(abyte0).build());
            // Any status other than 200 becomes an IOException, which sendAnalyses turns into 0.
            if (httpresponse2.getStatusCode() != 200)
            {
                throw new IOException((new StringBuilder("response is not ok! reponse code = ")).append(httpresponse2.getStatusCode()).toString());
            }
        }
        catch (UnknownHostException unknownhostexception)
        {
            // A failed host lookup sets ReaperConfig's server flag and then rethrows, so
            // sendAnalyses still sees the failure.
            ReaperConfig.getInstance().setServerFlag(true);
            throw unknownhostexception;
        }
    }

    @Override
    protected void doWork()
    {
        if (hasEnoughAnalyses())
        {
            dispatchAnalyses();
            return;
        } else
        {
            GatedLog.debugIfEnabled("UploadSendAnalysisTask", "analysis number is not enough!");
            return;
        }
    }

    public void setAnalysisStore(EventStore eventstore)
    {
        analysisStore = eventstore;
    }

    /**
     * One static buffer with an initial capacity of 4096, reused by every buildPayload call.
     */
    private static final StringBuilder lineBuffer = new StringBuilder(4096);
    private static final CRC32 crc = new CRC32();
    private EventStore analysisStore;
}
