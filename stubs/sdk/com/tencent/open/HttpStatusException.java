/* Stand-in for the QQ SDK (sign-in and share service, not rebuilt): an HTTP status other than 200. */
package com.tencent.open;

public class HttpStatusException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}
}
