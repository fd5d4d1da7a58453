/*
 * Stand-in for the game's native engine (not rebuilt): a Robolectric shadow of
 * com.rensabex.Object that records each signal the Java side emits to the engine.
 */
package engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.rensabex.Object.class)
public class ShadowEngineObject {
	/** Each emit and emitData, as "event" or "event=data". */
	public final List<String> signals = new ArrayList<String>();

	@Implementation
	protected synchronized void emit(String event) {
		signals.add(event);
	}

	@Implementation
	protected synchronized void emitData(String event, Object data) {
		signals.add(event + "=" + data);
	}

	@Implementation
	protected void retain() {
	}

	@Implementation
	protected void release() {
	}

	public synchronized List<String> signals() {
		return new ArrayList<String>(signals);
	}
}
