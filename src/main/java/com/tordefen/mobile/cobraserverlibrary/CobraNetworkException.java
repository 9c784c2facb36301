/*
 * Checked exception for server and network failures, carrying a numeric code and optionally the
 * server's string error code. buildFromException turns a numeric code, a cause and the raw error
 * body into one of these, preferring the app's localized string resources over server text. It
 * reads resources through CobraServerLibrary.getInstance().ctx, so that context must be set before
 * it is called.
 */
package com.tordefen.mobile.cobraserverlibrary;

import org.json.JSONObject;

public class CobraNetworkException extends Exception {

	/**
	 * All codes are negative and grouped by thousands per failure kind; ERR_NO_CONNECTION is the
	 * only one buildFromException treats specially.
	 */
	public static final int ERR_COMMAND = -3000;
	public static final int ERR_JSON = -2000;
	public static final int ERR_HTTP = -1000;
	public static final int ERR_GENERIC = -10000;
	public static final int ERR_NO_CONNECTION = -1;
	
	private int errorCode;
	private String errCodeStr;
	
	public CobraNetworkException(int errorCode, String errCodeStr, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.errorCode = errorCode;
		this.errCodeStr = errCodeStr;
	}

	/**
	 * Leaves errCodeStr null; setErrCodeStr can add it later.
	 */
	public CobraNetworkException(int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.errorCode = errorCode;
	}

	/**
	 * Create an exception from a server exception
	 */
	public static CobraNetworkException buildFromException(int code, Exception e, String errorJSON) {
		// The message is the app's no_connection_available string if that resource exists,
		// otherwise the raw errorJSON, which may be null.
		if (code == ERR_NO_CONNECTION) {
			int resid = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier("no_connection_available", "string", CobraServerLibrary.getInstance().ctx.getPackageName());
			if(resid != 0) {
				String message = CobraServerLibrary.getInstance().ctx.getString(resid);
				return new CobraNetworkException(code, message, e);
			}
			return new CobraNetworkException(code, errorJSON, e);
		}
		else if(errorJSON != null && errorJSON.length() > 0) {
			// Expects an object like {"error":{"code":...,"message":...}}; a missing code makes
			// getString throw, and any JSON failure falls through to the generic message below.
			try {
				JSONObject json = new JSONObject(errorJSON);
				if(json.has("error")) {
					JSONObject err = json.optJSONObject("error");
					if(err != null) {
						String code2 = err.getString("code");
						String message = err.optString("message");
						String errCodeStr = code2;
						
						// a localized string named after the error code overrides the server message
						int idResourceCode = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(code2, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
						// For example, code "E42" with a string resource named E42 replaces the
						// server message with that resource's text.
						if(idResourceCode != 0)
							message = CobraServerLibrary.getInstance().ctx.getResources().getString(idResourceCode);
						
						return new CobraNetworkException(code, errCodeStr, message, e);
					}
				}
			} catch (Exception e2) {
			}
		}
		// Reached when errorJSON is empty, is not JSON, or lacks a usable error object; non-empty
		// text is used as the message verbatim.
		if(errorJSON == null || errorJSON.length() == 0)
			errorJSON = Utils.translate("unexpected.error");
		return new CobraNetworkException(code, errorJSON, e);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrCodeStr() {
		return errCodeStr;
	}

	public void setErrCodeStr(String errCodeStr) {
		this.errCodeStr = errCodeStr;
	}
	
}
