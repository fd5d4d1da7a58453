/*
 * Wraps a java_websocket WebSocketClient so that every event it hands on is posted through a
 * Handler. Events go to the looper of the thread that called connect, or to the main looper if
 * that thread has none. Until connect has run, reconnect and disconnect do nothing and isConnected
 * reports false.
 */
package com.melvirex.core;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket client whose events reach its handler on the thread that connected it.
 */
public class WebSocketConnection {

	public static final int CLOSE_CANNOT_CONNECT = 2;

	private WebSocketClient mClient;

	public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
		Looper looper = Looper.myLooper();
		// Taking the caller's looper here moves the callbacks off the client's own thread.
		final Handler events = new Handler(looper != null ? looper : Looper.getMainLooper());
		mClient = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				events.post(new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				events.post(new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// Copies the remaining bytes into a plain array now, because the handler runs
				// later on another thread; a buffer with 5 remaining bytes gives a 5-byte payload.
				final byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				events.post(new Runnable() {
					public void run() {
						handler.onBinaryMessage(payload);
					}
				});
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				// A connection that never opened arrives with the library's NEVER_CONNECTED code
				// and is reported as CLOSE_CANNOT_CONNECT (2); any other code passes through
				// unchanged.
				final int closeCode = code == CloseFrame.NEVER_CONNECTED ? CLOSE_CANNOT_CONNECT : code;
				events.post(new Runnable() {
					public void run() {
						handler.onClose(closeCode, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		mClient.connect();
	}

	public void reconnect() {
		if (mClient != null) {
			mClient.reconnect();
		}
	}

	public void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	public boolean isConnected() {
		return mClient != null && mClient.isOpen();
	}

	public void sendTextMessage(String payload) {
		mClient.send(payload);
	}
}
