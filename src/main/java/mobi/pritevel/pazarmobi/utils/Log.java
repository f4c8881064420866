package mobi.pritevel.pazarmobi.utils;

/**
 * android.util.Log that takes any object as the message; null shows as "null".
 */
public class Log {
	public static void i(String tag, Object msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, Object msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, Object msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
