/*
 * Shared constants: the base URLs of the API and of blob storage, and the log tag used throughout
 * the app.
 */
package mobi.pritevel.pazarmobi;

public class PM {
	public static final String API_HOST = "https://api.marketplace.example/v2";
	public static final String S3_HOST = "http://blobstore.example";
	public static final String TAG = "PM.TAG";

}
