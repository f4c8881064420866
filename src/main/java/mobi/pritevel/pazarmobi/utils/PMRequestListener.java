package mobi.pritevel.pazarmobi.utils;

/**
 * Called on the main thread when a PMRequest ends. On success data is the parsed JSON
 * (JSONObject, JSONArray or JSONObject.NULL); on failure it is the error code String.
 */
public interface PMRequestListener {
	void onComplete(boolean success, Object data);
}
