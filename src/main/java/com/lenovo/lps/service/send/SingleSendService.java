/*
 * Hands out one binder for every bind. Its send builds a request from AppInfoProvider's security
 * and timeout settings and ReaperConfig's report URI and SDK build, and posts the event text as
 * the body.
 */
package com.lenovo.lps.service.send;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

/** The send service that SingleSendProcessManager binds: posts each event it is given to the report server. */
public final class SingleSendService extends Service {
	private final SingleSendStub binder = new SingleSendStub() {
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean send(String event) {
			try {
				// The text is encoded as UTF-8, and only a 200 status counts as sent; any
				// exception is logged and answered with false.
				return HttpExecutor.execute(new HttpRequestBuilder().setMethod(1)
						.setSecure(AppInfoProvider.getInstance().isSecure())
						.setTimeout(AppInfoProvider.getInstance().getTimeout())
						.setUrl(ReaperConfig.getInstance().getReportUri().toURL())
						.addHeader("APPTOKEN", String.valueOf(ReaperConfig.getInstance().getSdkBuild()))
						.setBody(event.getBytes("UTF-8")).build()).getStatusCode() == 200;
			} catch (Exception e) {
				GatedLog.errorWithCause("SingleSendService", "send failed", e);
				return false;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
