// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: runs requests on a
// background thread. With no valid session a request fails; otherwise its answer is a JSON echo
// of the endpoint, path, method and parameters it was asked for.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		this.facebook = facebook;
	}

	/** Ends the session, then completes. */
	public void logout(Context context, final RequestListener listener)
	{
		// Clears the session locally and completes with a fixed "true", while the SDK also asks
		// the server to expire the session and passes on its answer.
		new Thread(new Runnable()
		{
			public void run()
			{
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}).start();
	}

	public void request(String graphPath, RequestListener listener)
	{
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	/** A null graph path asks the REST endpoint. */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Fails here when there is no session, while the SDK sends the request anyway,
				// only without an access token.
				if (!facebook.isSessionValid())
				{
					listener.onFacebookError(new FacebookError("An active access token is needed for this request"), state);
					return;
				}
				try
				{
					JSONObject params = new JSONObject();
					for (String key : parameters.keySet())
						params.put(key, String.valueOf(parameters.get(key)));
					JSONObject response = new JSONObject();
					response.put("endpoint", graphPath == null ? "rest" : "graph");
					response.put("path", graphPath == null ? JSONObject.NULL : graphPath);
					response.put("method", httpMethod == null ? "GET" : httpMethod);
					response.put("params", params);
					listener.onComplete(response.toString(), state);
				}
				catch (JSONException e)
				{
					listener.onIOException(new IOException(e.getMessage()), state);
				}
			}
		}).start();
	}
}
