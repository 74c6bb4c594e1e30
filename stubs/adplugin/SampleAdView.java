/*
 * Stand-in for an ad plugin (outside code): the View that AdViewManager builds from the plugin jar
 * and calls by name. It keeps what it is handed where a caller can read it back through View's API:
 * the targetUrl as content description, the calls after construction as a text tag, and whether it
 * plays as the activated state. Built apart into target/ad-plugin.jar, off the test class path.
 */
package adplugin;

import android.content.Context;
import android.view.View;

public class SampleAdView extends View {

	public SampleAdView(Context context) {
		super(context);
		setTag("");
	}

	private void log(String call) {
		setTag((getTag() + " " + call).trim());
	}

	public void setNaviParams(Context context, String targetUrl) {
		setContentDescription(targetUrl);
	}

	public void setAdId(int callBack, int adId, int id) {
		log("setAdId(" + callBack + "," + adId + "," + id + ")");
	}

	public void playAnim() {
		setActivated(true);
		log("playAnim");
	}

	public void playAnimPre() {
		log("playAnimPre");
	}

	public void stopAnim() {
		setActivated(false);
		log("stopAnim");
	}

	public void stopAnimPre() {
		log("stopAnimPre");
	}
}
