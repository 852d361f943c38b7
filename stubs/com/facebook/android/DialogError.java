// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: an error of a dialog that could not be shown or answered.
package com.facebook.android;

public class DialogError extends Throwable
{
	/**
	 * Takes only a message, while the SDK's DialogError also takes an error code and the failing
	 * URL.
	 */
	public DialogError(String message)
	{
		super(message);
	}
}
