/*
 * Stand-in for the game's native engine (not rebuilt): a Robolectric shadow of the main activity
 * that records each photo the Java side hands to the engine, as "resultCode=path".
 */
package engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.cc.HDCocos2dxActivity;

@Implements(HDCocos2dxActivity.class)
public class ShadowHDCocos2dxActivity extends ShadowActivity {
	public final List<String> photos = new ArrayList<String>();

	@Implementation
	protected void nativeOnGetPhotoData(int resultCode, String photoData) {
		photos.add(resultCode + "=" + photoData);
	}
}
