// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: an error the service answers with.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
