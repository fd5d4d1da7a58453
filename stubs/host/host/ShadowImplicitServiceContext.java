/*
 * Stand-in for Android's leave for implicit service intents: an app that targets below 21 may
 * start a service by its action alone, as this app does. Robolectric refuses that for every
 * target; this shadow lets the intent through, and Robolectric records it.
 */
package host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
