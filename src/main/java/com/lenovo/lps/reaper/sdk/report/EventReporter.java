/*
 * Turns an array of events into one text payload and uploads it by HTTP, returning how many were
 * sent. postEvents filters the events by the SendRecord's event source and groups the kept ones by
 * app key, bit value and SDK build; buildPayload then writes a header line and, for each group, a
 * group line followed by its event lines. sendPayload may deflate and, in debug mode, encrypt the
 * bytes, adds a CRC32 header, picks a primary, backup or game URL and records the HTTP outcome in
 * ReportStats. The static builder and CRC object and the group map are reused, so each call resets
 * them first.
 */
package com.lenovo.lps.reaper.sdk.report;

import com.lenovo.lps.reaper.sdk.DnsFailureReporter;
import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequest;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.http.HttpResponse2;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.send.SendRecord;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.send2.ReportStats;
import com.lenovo.lps.reaper.sdk.send2.StatsManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.CryptoUtil;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.SdkException;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Responsible for the creation and upload of Reaper event queues to the Reaper
 * tracking server.
 */
public final class EventReporter {

    /**
     * Shared by all instances and emptied before every payload build; 4096 is only the initial
     * capacity.
     */
    private static final StringBuilder sharedBuilder = new StringBuilder(4096);
    /**
     * One checksum object shared across instances, reset before each use.
     */
    private static final CRC32 crc = new CRC32();

    /**
     * Maps a group key to the positions of its events in the array being posted, rebuilt on each
     * postEvents call.
     */
    private HashMap eventGroups;
    /**
     * Time of the last DNS failure report, null until the first one, used to space reports more
     * than 60 seconds apart.
     */
    private Long lastUnknownHostTime;
    /**
     * When true, uploads go to the backup URIs; set after an unknown host and refreshed from
     * AppInfoProvider at construction and after each response.
     */
    private boolean useIp;

    private String buildHeader(SendRecord record) throws Exception {
        ReaperConfig config = ReaperConfig.getInstance();
        // The SDK build is required even when a record later replaces it as the key; without it
        // the header is not built and the post fails.
        String key = config.getSdkBuild();

        if (key == null) {
            throw new Exception("applicationToken is error.");
        }

        String systemLabel = config.getSystemLabel();

        // A record overrides the key with its own app key, and game records get "_" plus their
        // label suffix on the system label, e.g. label "X" with suffix "g1" becomes "X_g1".
        if (record != null) {
            key = record.getAppKey();
            if (record.isGame()) {
                systemLabel = new StringBuilder(String.valueOf(systemLabel)).append("_")
                        .append(record.getLabelSuffix()).toString();
            }
        }

        // When extra info is off, language, country and the device identity values are passed as
        // empty strings, so the argument list keeps the same length.
        boolean extraInfoEnabled = AppInfoProvider.getInstance().isExtraInfoEnabled();

        // A fixed locale keeps number formatting the same whatever the device locale.
        return String
                .format(
                        Locale.CHINA,
                        "",
                        "HLog",
                        systemLabel,
                        config.getSecondaryImei(),
                        config.getPrimaryImei(),
                        key,
                        config.getOsVersion(),
                        extraInfoEnabled ? config.getLanguage() : "",
                        extraInfoEnabled ? config.getCountry() : "",
                        config.getModel(),
                        config.getManufacturer(),
                        config.getScreenSize(),
                        extraInfoEnabled ? config.getDeviceSerial() : "",
                        extraInfoEnabled ? config.getSimSerial() : "",
                        extraInfoEnabled ? config.getAssignedDeviceId() : "",
                        extraInfoEnabled ? config.getImei() : "",
                        extraInfoEnabled ? config.getHardwareId() : "",
                        config.getBluetoothMac(),
                        config.getNetworkCode());
    }

    private String buildEventLine(Event event) {
        // Sequence and hash are read once because they appear both as their own arguments and,
        // combined by XOR with a fixed constant, as another argument near the end.
        int sequence = event.getSequence();
        int hash = event.getHash();

        // Page, referer, category, action, label and attribute keys and values 1 to 5 are
        // URL-encoded; numeric fields go in as they are.
        return String.format(
                Locale.CHINA,
                "",
                sequence,
                event.getSessionId(),
                event.getCreationTime(),
                event.getEventType(),
                SdkUtils.urlEncode(event.getPageName()),
                SdkUtils.urlEncode(event.getReferer()),
                SdkUtils.urlEncode(event.getCategory()),
                SdkUtils.urlEncode(event.getAction()),
                SdkUtils.urlEncode(event.getLabel()),
                event.getValue(),
                SdkUtils.urlEncode(event.getAttributeKey(1)),
                SdkUtils.urlEncode(event.getAttributeValue(1)),
                SdkUtils.urlEncode(event.getAttributeKey(2)),
                SdkUtils.urlEncode(event.getAttributeValue(2)),
                SdkUtils.urlEncode(event.getAttributeKey(3)),
                SdkUtils.urlEncode(event.getAttributeValue(3)),
                SdkUtils.urlEncode(event.getAttributeKey(4)),
                SdkUtils.urlEncode(event.getAttributeValue(4)),
                SdkUtils.urlEncode(event.getAttributeKey(5)),
                SdkUtils.urlEncode(event.getAttributeValue(5)),
                hash, event.getFlags(), sequence ^ hash ^ 0x132df79, event.getStatus(),
                event.getExtra());
    }

    private String buildGroupLine(Map.Entry groupEntry, SendRecord record, Event[] current)
            throws Exception {
        ReaperConfig config = ReaperConfig.getInstance();
 
        // A null entry or an empty index list cannot yield a sample event, so both abort the whole
        // post through the exception.
        if (groupEntry == null) {
            throw new Exception("event group error.");
        }

        List indexes = (List) groupEntry.getValue();

        if (indexes == null || indexes.isEmpty()) {
            throw new Exception("event group error too.");
        }

        // The group's first event stands for the group, since every member shares the app key, bit
        // value and SDK build that form the group key.
        Event exampleEvent = current[(Integer) indexes.get(0)];
        String appKey = exampleEvent.getAppKey();
        int bitVal = exampleEvent.getBitValue();
        String sdkBuild = exampleEvent.getSdkBuild();

        // A record replaces all three values; its SDK build is the game token for game records and
        // the configured build otherwise.
        if (record != null) {
            appKey = record.getGroupAppKey();
            bitVal = record.getBitValue();
            sdkBuild = record.isGame() ? record.getGameToken() : config.getSdkBuild();
        }

        return String.format(Locale.CHINA, "", appKey, bitVal, sdkBuild);
    }

    private void clearGroups() {
        // Each index list is emptied before the map itself is cleared.
        for (Iterator it = eventGroups.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            List indexes = (List) entry.getValue();
            if (indexes != null)
                indexes.clear();
        }

        eventGroups.clear();
    }

    private void groupEvent(int position, Event e) {
        // The key joins app key, bit value and SDK build with "|", e.g. "a", 2 and "b" give
        // "a|2|b"; String.valueOf turns a null app key into "null".
        String key = new StringBuilder(String.valueOf(e.getAppKey())).append("|")
                .append(e.getBitValue()).append("|")
                .append(e.getSdkBuild()).toString();
        List indexes = null;

        // A key mapped to null also gets a fresh list, so the add below never sees null.
        if (eventGroups.containsKey(key)) {
            indexes = (List) eventGroups.get(key);
            if (indexes == null) {
                indexes = new ArrayList();
                eventGroups.put(key, indexes);
            }
        } else {
            indexes = new ArrayList();
            eventGroups.put(key, indexes);
        }

        // The position is boxed to an Integer and cast back when buildPayload indexes the array.
        indexes.add(position);
    }

    private void handleUnknownHost(String hostname) {
        // A null or empty host name gives nothing to report.
        if (hostname == null || hostname.length() == 0) {
            return;
        }

        GatedLog.infoIfEnabled("EventReportHandler",
                "processUnknownHostException.");

        try {
            // Nothing is reported while the network is down, so a missing connection is not taken
            // for a DNS failure.
            if (NetUtil.isNetworkAvailable()) {
                // This lookup can throw an IOException subclass, which ends handling in the catch
                // below without a report.
                InetAddress.getByName("");

                // Reports are rate-limited: with the last at 100000 ms and now 130000 ms, the gap
                // of 30000 is not over 60000, so it returns.
                if (!(lastUnknownHostTime == null || System
                        .currentTimeMillis()
                        - lastUnknownHostTime > 60000)) {
                    return;
                }

                DnsFailureReporter.getInstance().reportHost(hostname);
                lastUnknownHostTime = System.currentTimeMillis();
                // Later sends use the backup URIs until the next response refreshes the flag.
                useIp = true;
            }
        } catch (IOException e) {
            GatedLog.errorWithCause("EventReportHandler",
                    "Exception when processUnknownHostException", e);
        }
    }

    private void sendPayload(byte[] payload, boolean zip, SendRecord record)
            throws IOException, InvalidKeyException,
            KeyManagementException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Null or empty payloads return without any request.
        if (payload == null || payload.length == 0) {
            return;
        }

        GatedLog.infoIfEnabled("EventReportHandler", "reportWithIP: "
                + useIp);

        ReaperConfig config = ReaperConfig.getInstance();
        // Method code 1 is passed as is; timeout and raw-upload flag come from AppInfoProvider.
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder()
                .setMethod(1).setTimeout(AppInfoProvider.getInstance().getTimeout())
                .setRawUpload(AppInfoProvider.getInstance().isRawUpload())
                .setContentType("binary/octet-stream");

        if (zip) {
            byte[] compressedPayload = SdkUtils.deflate(payload);

            // Only non-game uploads get debug-mode encryption, the checksum and the token header;
            // game uploads go compressed to a game endpoint with the app key in the query.
            if (record == null || !record.isGame()) {
                if (config.isDebugMode()) {
                    String[] cryptoInfo = CryptoUtil.currentTimestampPair();
                    String cryptoTimestamp = cryptoInfo[0];
                    // The body is DES-encrypted with the first half of the timestamp pair as key
                    // material, and the second half travels in the keypreHead header.
                    compressedPayload = CryptoUtil.encryptDes(compressedPayload,
                            cryptoTimestamp.getBytes("UTF-8"));
                    String cryptoKey = cryptoInfo[1];
                    httpRequestBuilder.addHeader("keypreHead", cryptoKey);
                }

                // The CRC is taken over the final body, after compression and any encryption, so
                // it matches the bytes actually sent.
                crc.reset();
                crc.update(compressedPayload);
                httpRequestBuilder.addHeader("",
                        new StringBuilder(String.valueOf(crc.getValue()))
                                .toString());
                httpRequestBuilder.setBody(compressedPayload);
                httpRequestBuilder.setUrl(new URL(
                        (useIp  ? config.getBackupPostUri().toString() : config
                                .getPostUri().toString())));
                httpRequestBuilder.addHeader("APPTOKEN", ReaperConfig.getInstance().getSdkBuild());
            } else {
                // Game uploads carry no checksum or token header.
                httpRequestBuilder
                        .setUrl(new URL(
                                "http://collector.example/report/gameCompress?appKey="
                                        + record.getAppKey()));
                httpRequestBuilder.setBody(compressedPayload);
            }
        } else {
            GatedLog.infoIfEnabled("EventReportHandler", "no compress: "
                    + payload.length);

            if (record != null && record.isGame()) {
                httpRequestBuilder
                        .setUrl(new URL(
                                "http://collector.example/report/game?appKey="
                                        + record.getAppKey()));
            } else {
                // Raw uploads skip both encryption and the checksum header but still go to the
                // report URI.
                if (!AppInfoProvider.getInstance().isRawUpload()) {
                    if (config.isDebugMode()) {
                        String[] cryptoInfo = CryptoUtil
                                .currentTimestampPair();
                        String cryptoTimestamp = cryptoInfo[0];
                        payload = CryptoUtil.encryptDes(payload,
                                cryptoTimestamp.getBytes("UTF-8"));
                        String cryptoKey = cryptoInfo[1];
                        httpRequestBuilder.addHeader("keypreHead", cryptoKey);
                    }

                    crc.reset();
                    crc.update(payload);
                    httpRequestBuilder.addHeader("",
                            new StringBuilder(String.valueOf(crc.getValue()))
                                    .toString());
                }

                httpRequestBuilder.setUrl(new URL(
                        (useIp ? config.getBackupReportUri().toString()
                                : config.getReportUri().toString())));
            }
            // The body is set after the branch so the encrypted array, when one was made, is what
            // gets sent.
            httpRequestBuilder.setBody(payload);
        }

        HttpRequest request = httpRequestBuilder.build();

        try {
            HttpResponse2 response = HttpExecutor
                    .execute(request);
            // useIp is refreshed from the provider after every response, which ends any switch
            // made by handleUnknownHost.
            useIp = AppInfoProvider.getInstance().shouldUseIp();
            // The real status is recorded before the 200 check, so failed responses are counted
            // with their own code.
            ReportStats.getInstance().recordTraffic(response.getStatusCode());

            // A non-200 response becomes a failure, caught just below and rethrown wrapped.
            if (response.getStatusCode() != 200) {
                throw new SdkException("response is not ok!");
            }
        } catch (ProtocolException e) {
            ReportStats.getInstance().recordTraffic(600);
            throw e;
        } catch (SocketTimeoutException e) {
            ReportStats.getInstance().recordTraffic(602);
            throw e;
        } catch (UnknownHostException e) {
            // A DNS failure is handled only while the primary host is in use; failures on the
            // backup are just counted as 603.
            if (!useIp)
                handleUnknownHost(request.getUrl().getHost());
            ReportStats.getInstance().recordTraffic(603);
            throw e;
        } catch (SdkException e) {
            throw new SdkException(e);
        } catch (InterruptedIOException e) {
            ReportStats.getInstance().recordTraffic(605);
            throw e;
        } catch (IOException e) {
            // The exception class name is set as a suffix only around this one record and cleared
            // right after, so it does not carry into later records.
            ReportStats.getInstance().setSessionSuffix(e.getClass().getName());
            ReportStats.getInstance().recordTraffic(604);
            ReportStats.getInstance().clearSessionSuffix();
            throw e;
        } catch (RuntimeException e) {
            ReportStats.getInstance()
                    .setSessionSuffix(e.getClass().getName());
            ReportStats.getInstance().recordTraffic(601);
            ReportStats.getInstance().clearSessionSuffix();
            throw e;
        }
    }

    private String buildPayload(Event[] current, SendRecord sdkInfo)
            throws Exception {
        // The shared builder is emptied first so no earlier payload remains in it.
        sharedBuilder.delete(0, sharedBuilder.length());
        sharedBuilder.append(buildHeader(sdkInfo));
        sharedBuilder.append("\n");

        // Groups come out in HashMap order, not input order; e.g. two groups holding 2 and 1
        // events give one header line, 2 group lines and 3 event lines, each ending in a newline.
        for (Iterator it = eventGroups.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sharedBuilder.append(buildGroupLine(entry, sdkInfo, current));
            sharedBuilder.append("\n");

            for (Iterator eventIndexes = ((List) entry.getValue()).iterator(); eventIndexes
                    .hasNext();) {
                sharedBuilder.append(buildEventLine(current[(Integer) eventIndexes
                        .next()]));
                sharedBuilder.append("\n");
            }
        }

        return sharedBuilder.toString();
    }

    /**
     * Constructs and sends an event queue.
     * @param toBeReported The event queue that will be reported.
     * @return Number of events on success; 0 on failure; -1 if the queue is null.
     */
    public int postEvents(Event[] toBeReported) {
        // With no record every event is kept and the non-game paths are used.
        return postEvents(toBeReported, null);
    }

    /**
     * Constructs and sends an event queue.
     * @param current The event queue that will be reported.
     * @param sdkInfo Info about the event queue.
     * @return Number of events on success; 0 on failure; -1 if the queue is
     * null.
     */
    public int postEvents(Event[] current, SendRecord sdkInfo) {
        GatedLog.debugIfEnabled("EventReportHandler", "in postEvents");

        // A null array is told apart from a failed upload by returning -1 rather than 0.
        if (current == null) {
            return -1;
        }

        try {
            AnalyticsLogger.logStatus(new StringBuilder(String.valueOf(current.length))
                    .append(" event(s) is(are) reporting")
                    .toString());
            clearGroups();
            sharedBuilder.delete(0, sharedBuilder.length());
            // The compression choice uses the full array length, taken before filtering.
            boolean zipRequired = AppInfoProvider.getInstance().shouldCompress(current.length);
            // One timestamp is shared by the event tags and the stats record.
            String nowTime = String.valueOf(System.currentTimeMillis());
            int eventIndex = 0;

            for (int position = 0; position < current.length; position++) {
                Event event = current[position];
                if (sdkInfo != null) {
                    int eventSource = sdkInfo.getEventSource();

                    // Source 0 drops page views, source 1 keeps only page views, and any other
                    // source keeps everything.
                    if (eventSource == 0) {
                        if (event.getEventType().equals("__PAGEVIEW__")) {
                            continue;
                        }
                    }

                    if (eventSource == 1) {
                        if (!event.getEventType()
                                .equals("__PAGEVIEW__")) {
                            continue;
                        }
                    }
                }

                // The group keeps the event's place in current, which buildPayload reads back;
                // eventIndex counts only the events kept.
                groupEvent(position, event);
                eventIndex++;
                ReportStats.getInstance().tagEvent(event, nowTime);
            }

            String payload = buildPayload(current, sdkInfo);
            GatedLog.infoIfEnabled("EventReportHandler", payload);
            GatedLog.infoIfEnabled("EventReportHandler",
                    "events length: " + sharedBuilder.length());
            // Parsed as ((record present and more than one kept event) or raw upload) ? false :
            // zipRequired; e.g. no record, raw upload off and zipRequired true give compression,
            // while a record with 3 kept events gives none.
            boolean useZip = sdkInfo != null && eventIndex > 1 || AppInfoProvider
                    .getInstance().isRawUpload() ? false : zipRequired;
            ReportStats.getInstance().startRecord(eventIndex,
                    NetUtil.getNetworkType(), nowTime);
            sendPayload(payload.getBytes("UTF-8"), useZip,
                    sdkInfo);
            GatedLog.infoIfEnabled("EventReportHandler",
                    "post finished.");
            AnalyticsLogger.logStatus(new StringBuilder(String.valueOf(current.length))
                    .append(" event(s) report success").toString());
            StatsManager.getInstance().reset();
            // Returns the full array length even when some events were filtered out.
            return current.length;
        } catch (Exception e) {
            // Any exception, from building or sending, ends here; StatsManager advances and 0 is
            // returned.
            GatedLog.errorWithCause("EventReportHandler",
                    "Exception when post events. " + e.getMessage(), e);
            AnalyticsLogger.logWarning(new StringBuilder(String.valueOf(current.length))
                    .append(" event(s) report fail: ")
                    .append(e.getMessage()).toString());
            StatsManager.getInstance().advance();
            return 0;
        }
    }

    public EventReporter() {
        this.eventGroups = new HashMap();
        // Starts on the backup URIs only if the provider says so.
        this.useIp = AppInfoProvider.getInstance().shouldUseIp();
    }

}
