/* Stand-in for the QQ SDK (sign-in and share service, not rebuilt): no network to send on. */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;
}
