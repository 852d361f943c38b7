/*
 * Sends a body with POST and returns the response text as UTF-8, or the string "ERROR" for any
 * failure.
 */
package com.jirbo.adcolony;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HTTPRequest
{
  /** The response text, or "ERROR" when the request fails. */
  static String post(String url, String body, String content_type)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
        // Output must be enabled before getOutputStream is called.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", content_type);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Any status other than 200 gives "ERROR", including other 2xx codes such as 204.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "ERROR";
        return new String(DataDownloader.readAll(connection), "UTF-8");
      }
      finally { connection.disconnect(); }
    }
    catch (Exception err)
    {
      AdColony.logError("POST failed: " + url + "\n" + err);
      return "ERROR";
    }
  }
}
