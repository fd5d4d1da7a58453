package com.melvirex.core;

/**
 * Receives the events of a WebSocketConnection; override the ones you need.
 */
public class WebSocketConnectionHandler {

	public void onOpen() {
	}

	/**
	 * @param code WebSocketConnection.CLOSE_CANNOT_CONNECT when the connection could not be made,
	 *             else the close code of the WebSocket protocol
	 */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
