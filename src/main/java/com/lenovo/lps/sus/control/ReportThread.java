/*
 * Runs the report on its own thread so the caller never waits. Opening the URL and reading the
 * status performs a GET, with ten-second connect and read limits.
 */
package com.lenovo.lps.sus.control;

import com.lenovo.lps.sus.util.SusLog;

import java.net.HttpURLConnection;
import java.net.URL;

// Sends one report to the update server (a GET of the given URL) in the background.
public class ReportThread extends Thread
{
  private final String url;

  public ReportThread(String url)
  {
    this.url = url;
  }

  @Override
  public void run()
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(this.url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // Asking for the response code is what sends the request.
      SusLog.debug("SUS", "report " + connection.getResponseCode() + " " + this.url);
    }
    catch (Exception e)
    {
      // Failures are only logged, and a report is never retried.
      SusLog.error("SUS", "report failed: " + e);
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }
}
