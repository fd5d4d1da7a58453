package com.melvirex.core;

/**
 * Checked exception thrown by connect when the URI cannot be parsed.
 */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
