/*
 * Turns JSON text into a Config holding the strings stored under the tracker and render keys.
 */
package jp.nortara.frite;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerConfigLoader {
	private static final String KEY_VERSION = "version";
	private static final String KEY_TRACKER = "tracker";
	private static final String KEY_RENDER = "render";

	public static class Config {
		public final String trackerPath;
		public final String renderPath;

		public Config(String pTrackerPath, String pRenderPath) {
			trackerPath = pTrackerPath;
			renderPath = pRenderPath;
		}
	}
	public static Config load(String configText) {
		try {
			JSONObject conf = new JSONObject(configText);

			// With the version omitted, this reads 1.
			int version = conf.optInt(KEY_VERSION, 1);
			switch (version) {
			case 1:
				return load_v1(conf);
			}
		} catch (JSONException e) {
			// Invalid JSON, or a missing tracker or render key thrown by getString in load_v1,
			// ends up here. The trace is printed and null is returned, so callers must check for
			// null.
			e.printStackTrace();
		}

		return null;
	}
	private static Config load_v1(JSONObject conf) throws JSONException {
		String tracker = conf.getString(KEY_TRACKER);
		String render = conf.getString(KEY_RENDER);
		return new Config(tracker, render);
	}
}
