package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * Base of the bridges to the sign-in providers' SDKs: each starts its provider's login and logs out of it.
 */
public abstract class BaseProviderBridge {

	/**
	 * Starts the provider's login; params tell the bridge's flow what to do. The answer comes back through
	 * InternalCallbackHelper, not from here.
	 */
	protected abstract void login(Activity activity, Bundle params);

	public abstract void logout();

	/**
	 * Expires every cookie that the web views hold for the domain, so that its web login does not carry on.
	 */
	protected void clearCookies(String domain) {
		CookieManager cookieManager = CookieManager.getInstance();
		String url = "https://" + domain;
		String cookies = cookieManager.getCookie(url);
		if (TextUtils.isEmpty(cookies)) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			String name = cookie.split("=", 2)[0].trim();
			cookieManager.setCookie(url, name + "=; Max-Age=0; Domain=" + domain);
			cookieManager.setCookie(url, name + "=; Max-Age=0");
		}
		cookieManager.flush();
	}
}
