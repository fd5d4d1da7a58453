/*
 * Stand-in for the push server (a game server that can't be had): a small working replacement on
 * 127.0.0.1 for the HTTP requests device/register, navigate, subscribe, unsubscribe and for the
 * WebSocket device/ connection, which it accepts only with the DES-encrypted device token it gave.
 * Started by tests and runs.
 */
package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class PushServer {
	static class Device {
		String token;
		String key;
		final Set<String> apps = new HashSet<String>();
	}

	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private final Map<WebSocket, Device> connected = new ConcurrentHashMap<WebSocket, Device>();
	/** The text messages that devices sent (their heartbeats). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** An HTTP status other than 200 makes every request answer it. */
	public volatile int httpStatus = 200;
	/** A meta.code other than 200 makes every request answer it. */
	public volatile int metaCode = 200;

	private HttpServer http;
	private WebSocketServer ws;

	public void start() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override
			public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
					ClientHandshake request) throws InvalidDataException {
				if (authorized(request.getResourceDescriptor()) == null) {
					throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad device token");
				}
				return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				connected.put(conn, authorized(handshake.getResourceDescriptor()));
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				connected.remove(conn);
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				received.add(message);
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		ws.setReuseAddr(true);
		ws.start();
		started.await();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/device/", this::answer);
		http.start();
	}

	public void stop() throws Exception {
		http.stop(0);
		ws.stop(1000);
	}

	/** The push URL that PushUtil.setPushUrl takes. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public int connections() {
		return connected.size();
	}

	/** Closes every device connection from the server's side. */
	public void closeConnections() {
		for (WebSocket conn : connected.keySet()) {
			conn.close();
		}
	}

	/** Pushes the message to each connected device subscribed to appId; returns how many got it. */
	public int push(String appId, String payload, boolean encrypted) throws Exception {
		String message = new JSONObject().put("AppID", appId).put("Payload", payload).toString();
		int sent = 0;
		for (Map.Entry<WebSocket, Device> entry : connected.entrySet()) {
			Device device = entry.getValue();
			if (device.apps.contains(appId)) {
				if (encrypted) {
					entry.getKey().send(des(Cipher.ENCRYPT_MODE, device.key, message.getBytes(StandardCharsets.UTF_8)));
				} else {
					entry.getKey().send(message);
				}
				sent++;
			}
		}
		return sent;
	}

	private Device authorized(String resource) {
		Map<String, String> q = query(resource.substring(resource.indexOf('?') + 1));
		Device device = devices.get(String.valueOf(q.get("DeviceID")));
		try {
			String hex = q.get("DeviceToken");
			byte[] sealed = new byte[hex.length() / 2];
			for (int i = 0; i < sealed.length; i++) {
				sealed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			String token = new String(des(Cipher.DECRYPT_MODE, device.key, sealed), StandardCharsets.UTF_8);
			return token.equals(device.token) ? device : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] des(int mode, String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher.doFinal(data);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		String op = exchange.getRequestURI().getPath().substring("/device/".length());
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		int code = 200;
		JSONObject response = new JSONObject();
		try {
			Device device = devices.get(String.valueOf(q.get("DeviceID")));
			if (op.equals("register")) {
				if (device == null) {
					device = new Device();
					device.token = UUID.randomUUID().toString().replace("-", "");
					device.key = UUID.randomUUID().toString().substring(0, 8);
					devices.put(q.get("DeviceID"), device);
				}
				response.put("DeviceToken", device.token).put("EncryptKey", device.key);
			} else if (device == null || !device.token.equals(q.get("DeviceToken"))) {
				code = 401;
			} else if (op.equals("navigate")) {
				response.put("URL", "127.0.0.1:" + ws.getPort());
			} else if (op.equals("subscribe")) {
				device.apps.add(q.get("AppID"));
				response.put("DevicePushToken", q.get("DeviceID") + ":" + q.get("AppID"));
			} else if (!op.equals("unsubscribe")) {
				code = 404;
			} else if (!device.apps.remove(q.get("AppID"))) {
				code = 404;
			}
			JSONObject body = new JSONObject().put("meta", new JSONObject().put("code", metaCode != 200 ? metaCode : code));
			if (code == 200 && metaCode == 200) {
				body.put("response", response);
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(httpStatus, httpStatus == 200 ? bytes.length : -1);
			if (httpStatus == 200) {
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
			}
		} catch (org.json.JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}
}
