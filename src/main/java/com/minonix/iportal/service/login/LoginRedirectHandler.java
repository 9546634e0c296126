/*
 * Decides whether the HTTP client follows redirects: a handler built with false never follows, and
 * a request whose context carries FORBIDDEN_REDIRECT set to Boolean TRUE is not followed either,
 * leaving the Location to the caller.
 */
package com.minonix.iportal.service.login;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * 跟随重定向；请求上下文中 FORBIDDEN_REDIRECT 为 true 时不跟随，由调用方读取 Location
 */
@SuppressWarnings("deprecation")
public class LoginRedirectHandler extends DefaultRedirectHandler {
	public static final String FORBIDDEN_REDIRECT = "iportal.forbiddenRedirect";
	private boolean redirect;

	public LoginRedirectHandler(boolean redirect) {
		this.redirect = redirect;
	}

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		if (!redirect || Boolean.TRUE.equals(context.getAttribute(FORBIDDEN_REDIRECT))) {
			return false;
		}
		return super.isRedirectRequested(response, context);
	}

	/**
	 * Location 头对应的绝对地址
	 */
	public static URI getLocationURI0(HttpResponse response, HttpContext context) throws ProtocolException {
		// A fresh default handler resolves the Location header against the request in the context,
		// so this works even when the redirect was not followed.
		return new DefaultRedirectHandler().getLocationURI(response, context);
	}
}
