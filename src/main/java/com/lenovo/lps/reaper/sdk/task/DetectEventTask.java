/*
 * Builds network-diagnosis events for the save pipeline. The run method inherited from
 * EventSaveTask calls the createEvent override here, which picks a domain probe or an HTTP probe
 * by detectType and gathers results for the target and a fixed reference host. setDetectType and
 * setTarget must be called before the task runs, since createEvent reads detectType directly. A
 * null or empty target yields an event with no detail entries. When the network is unavailable
 * createEvent returns null, and the inherited run drops that for a non-forced task.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.util.Patterns;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.DnsFailureReporter;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.util.AddressType;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

public final class DetectEventTask extends EventSaveTask {
    private AddressType detectType;
    private String target;

    public DetectEventTask() {
        this(false);
    }

    public DetectEventTask(boolean force) {
        super(force);
    }

    private Event createDomainEvent(String target) {
        ReaperConfig config = ReaperConfig.getInstance();
        // The type string after "__DETECT__" is the Domain name, and the next argument is the
        // getprop output filtered for dns lines. The event value is fixed at 1.0, and its level
        // comes from AppInfoProvider for this category and type.
        return new Event(config.getContext().getPackageName(), config.getSdkBuild(), "__DETECT__",
                AddressType.Domain.toString(), SdkUtils.execCommandGrep("getprop", "dns"), 1.0, config.getChannelId(),
                config.getChannelKey(),
                AppInfoProvider.getInstance().getLevel("__DETECT__", AddressType.Domain.toString()),
                buildDomainDetails(target));
    }

    private ParamMap buildDomainDetails(String target) {
        ParamMap details = new ParamMap();
        // Slots 1 and 2 hold ping output for the target and the reference host, and slots 3 and 4
        // hold their resolved addresses. While DnsFailureReporter is disabled, every slot keeps
        // the TRAFFIC_NOT_PERMITTED placeholder and no command runs.
        if (target != null && target.length() > 0) {
            String local1 = "TRAFFIC_NOT_PERMITTED";
            String local2 = "TRAFFIC_NOT_PERMITTED";
            String local3 = "TRAFFIC_NOT_PERMITTED";
            String local4 = "TRAFFIC_NOT_PERMITTED";
            if (DnsFailureReporter.getInstance().isEnabled()) {
                // The target is pinged with three probes only when it matches the platform's
                // domain-name pattern; otherwise slot 1 keeps the placeholder even with reporting
                // enabled.
                if (Patterns.DOMAIN_NAME.matcher(target).matches()) {
                    local1 = SdkUtils.execCommand(String.format("ping -c 3 %s", target));
                }
                local2 = SdkUtils.execCommand(String.format("ping -c 3 %s", "www.baidu.com"));
                local3 = SdkUtils.resolveHostAddresses(target);
                local4 = SdkUtils.resolveHostAddresses("www.baidu.com");
            }
            details.set(1, target, local1);
            details.set(2, "www.baidu.com", local2);
            details.set(3, target, local3);
            details.set(4, "www.baidu.com", local4);
        }
        return details;
    }

    private Event createHttpEvent(String target) {
        ReaperConfig config = ReaperConfig.getInstance();
        return new Event(config.getContext().getPackageName(), config.getSdkBuild(), "__DETECT__",
                AddressType.Http.toString(), "", 1.0, config.getChannelId(), config.getChannelKey(), AppInfoProvider
                        .getInstance().getLevel("__DETECT__", AddressType.Http.toString()),
                buildHttpDetails(target));
    }

    private ParamMap buildHttpDetails(String target) {
        ParamMap details = new ParamMap();
        if (target != null && target.length() > 0) {
            String local1 = "TRAFFIC_NOT_PERMITTED";
            String local2 = "TRAFFIC_NOT_PERMITTED";
            // The placeholder rule is the same as in the domain case, and each pingHost result is
            // stored through String.valueOf.
            if (DnsFailureReporter.getInstance().isEnabled()) {
                local1 = String.valueOf(SdkUtils.pingHost(target));
                local2 = String.valueOf(SdkUtils.pingHost("www.baidu.com"));
            }
            details.set(1, target, local1);
            details.set(2, "www.baidu.com", local2);
        }
        return details;
    }

    @Override
    protected Event createEvent() {
        Event result = null;
        boolean ok = NetUtil.isNetworkAvailable();
        if (!ok) {
            return result;
        }
        // Any type other than Domain, including Http, takes the HTTP branch, which leaves the
        // string argument empty.
        if (detectType.equals(AddressType.Domain)) {
            result = createDomainEvent(target);
        } else {
            result = createHttpEvent(target);
        }
        return result;
    }

    public void setDetectType(AddressType detectType) {
        this.detectType = detectType;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
