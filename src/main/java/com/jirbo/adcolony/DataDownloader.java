/*
 * Fetches over HTTP in two ways. Static download() returns a body in memory. run() writes the body
 * to filepath and records the result in success, and records the server's Last-Modified in
 * timestamp so that the next run can send If-Modified-Since. readAll is shared with HTTPRequest,
 * and every path disconnects in a finally block.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads a URL into a file. When the file is there and its timestamp is known, the server is
 * asked only for a newer copy; a body that does not match the expected SHA-1 is not kept.
 */
class DataDownloader
{
  String url;
  String filepath;
  /**
   * Zero means unknown, which makes run() ask for the full body.
   */
  long timestamp;
  String sha1_hash;
  boolean success;

  DataDownloader(String url, String filepath, long timestamp, String sha1_hash)
  {
    this.url = url;
    this.filepath = filepath;
    this.timestamp = timestamp;
    this.sha1_hash = sha1_hash;
  }

  /** The body, or null when the request fails. */
  static byte[] download(String url)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
        // A status other than 200 returns null without logging; only IOExceptions are logged.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        return readAll(connection);
      }
      finally { connection.disconnect(); }
    }
    catch (IOException err)
    {
      AdColony.logError("Download failed: " + url + "\n" + err);
      return null;
    }
  }

  static byte[] readAll(HttpURLConnection connection) throws IOException
  {
    InputStream in = connection.getInputStream();
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Reads 8192-byte chunks until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buffer)) != -1; )
        out.write(buffer, 0, n);
      return out.toByteArray();
    }
    finally { in.close(); }
  }

  void run()
  {
    // Reset first so that a reused downloader never reports an earlier run's success.
    success = false;
    File file = new File(filepath);
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
        // Both conditions are needed: a missing file must be fetched in full even when the
        // timestamp is known, or a 304 would leave no file at all.
        if (file.exists() && timestamp != 0) connection.setIfModifiedSince(timestamp);
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
          AdColony.logDebug("Not modified: " + url);
          // A 304 counts as success; the existing file and the timestamp stay as they are.
          success = true;
          return;
        }
        if (code != HttpURLConnection.HTTP_OK) return;
        byte[] data = readAll(connection);
        // A null hash skips the check. The comparison ignores case against sha1's lowercase hex,
        // and a mismatch leaves the old file in place with success false.
        if (sha1_hash != null && !sha1_hash.equalsIgnoreCase(sha1(data)))
        {
          AdColony.logError("SHA-1 mismatch, not keeping " + url);
          return;
        }
        // The file is overwritten only after the hash check has passed.
        FileOutputStream out = new FileOutputStream(file);
        try { out.write(data); }
        finally { out.close(); }
        // getLastModified gives 0 when the server sends no such header, so the next run downloads
        // in full.
        timestamp = connection.getLastModified();
        AdColony.logDebug("Downloaded " + url);
        success = true;
      }
      finally { connection.disconnect(); }
    }
    catch (Exception err)
    {
      AdColony.logError("Download failed: " + url + "\n" + err);
    }
  }

  static String sha1(byte[] data) throws Exception
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
      hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
