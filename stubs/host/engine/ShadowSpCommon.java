/*
 * Stand-in for the game's native engine (not rebuilt): a Robolectric shadow of com.cc.SpCommon
 * that keeps the account data the Java side sets, and how often it asked the engine to save it.
 */
package engine;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.cc.SpCommon.class)
public class ShadowSpCommon extends ShadowEngineObject {
	public final Map<String, Object> data = new HashMap<String, Object>();
	public int saves;

	@Implementation
	protected synchronized void setBoolData(String key, boolean v) {
		data.put(key, v);
	}

	@Implementation
	protected synchronized void setStringData(String key, String v) {
		data.put(key, v);
	}

	@Implementation
	protected synchronized void save() {
		saves++;
	}
}
