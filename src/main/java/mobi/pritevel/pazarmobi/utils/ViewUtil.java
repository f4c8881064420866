/*
 * Static helpers for screens and for data from the server. They fold Turkish text to lowercase
 * ASCII, remove a URL's file from the AQuery cache, show toasts and several kinds of AlertDialog,
 * convert dp to pixels, tile a bitmap background, and read optional JSON fields with defaults.
 * Overloads that take resource ids look up the strings through the Context and pass them to the
 * String versions. The JSON readers return 0, false or null when the key is absent instead of
 * throwing.
 */
package mobi.pritevel.pazarmobi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.text.ParseException;
import java.util.Locale;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUtil {
	
	/**
	 * Lowercases with the English locale, then folds Turkish letters to ASCII, so "Çiçek" gives
	 * "cicek". Fold order matters: 'ı' survives toLowerCase and is mapped last; the dot that
	 * toLowerCase leaves after "İ" is dropped.
	 */
	public static String toLower(String s) {
		return s.toLowerCase(Locale.ENGLISH)
			.replace('ş', 's')
			.replace('ğ', 'g')
			.replace('ö', 'o')
			.replace('ü', 'u')
			.replace('ç', 'c')
			.replace('ı', 'i')
			.replace("\u0307", "");
	}
	
	/**
	 * Asks AQuery for the file cached under the url and deletes it if one exists. When nothing is
	 * cached, the call only logs a null file.
	 */
	public static void removeFromCache(Context context, String url) {
		AQuery aq = new AQuery(context);
		File f = aq.getCachedFile(url);
		Log.i(PM.TAG, "removing from cache: " + f);
		if (f != null) {
			Log.i(PM.TAG, "deleted: " + f.getPath());
			f.delete();
		}
	}
	
	public static void showToast(Context context, int id) {
		showToast(context, context.getString(id));
	}

	public static void showToast(Context context, String message) {
		Log.i(PM.TAG, "[TOAST] " + message);
		Toast.makeText(context, message, Toast.LENGTH_SHORT)
			.show();
	}

	public static void showAlert(Context context, int title, int message) {
		showAlert(context, context.getString(title), context.getString(message));
	}
	
	public static AlertDialog showConfirm(Context context, int title, int message, DialogInterface.OnClickListener listener) {
		return showConfirm(context, context.getString(title), context.getString(message), listener);
	}
	
	/**
	 * Both buttons get the same listener, so it has to tell them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The dialog is cancelable and is returned so the caller
	 * can dismiss it.
	 */
	public static AlertDialog showConfirm(Context context, String title, String message, 
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, listener)
				.setPositiveButton(R.string.ok, listener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}
	
	/**
	 * The dialog is not cancelable and has one fixed "Tamam" button that only cancels it, so
	 * nothing is reported back to the caller.
	 */
	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Tamam",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				  });
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public static void showAlert(Context context, int title, int message, String[] items, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		// A set message would hide the items, so the message goes with the title into a custom one.
		TextView header = new TextView(context);
		// These padding values are raw pixels, not dp.
		header.setPadding(24, 24, 24, 24);
		header.setText(context.getString(title) + "\n" + context.getString(message));
		alertDialogBuilder.setCustomTitle(header);
		alertDialogBuilder.setItems(items, listener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * This is the only variant that wraps the context in AlertDialogTheme. The listener receives
	 * the index of the tapped item, and the dialog is returned to the caller.
	 */
	public static AlertDialog showAlert(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
		ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cw);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setItems(items, listener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}

	public static void showAlert(Context context, String title, String[] items, DialogInterface.OnClickListener listener, int selectedIndex) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		// selectedIndex pre-checks one row, and -1 checks none. Tapping a row calls the listener
		// but does not close the dialog, so the listener must dismiss it.
		alertDialogBuilder.setSingleChoiceItems(items, selectedIndex, listener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static int dipToPixels(Context context, float dips) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// applyDimension multiplies by the screen density, and the cast truncates the result; for
		// example, 10.5 dp at density 1.5 gives 15.75, which becomes 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
	}

	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if(bg != null && bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable) bg;
			// mutate() gives this view its own drawable state, so the tile mode does not spread to
			// other drawables loaded from the same resource.
			bmp.mutate();
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public static int getInt(JSONObject jo, String key) throws JSONException {
		// A missing key gives 0, but a present value that is not a number still throws
		// JSONException.
		return jo.has(key) ? jo.getInt(key) : 0;
	}

	public static double getDouble(JSONObject jo, String key) throws JSONException {
		return jo.has(key) ? jo.getDouble(key) : 0;
	}

	public static String getString(JSONObject jo, String key) throws JSONException {
		return jo.has(key) ? jo.getString(key) : null;
	}

	public static DateTime getDate(JSONObject jo, String key) throws JSONException {
		DateTime ret = null;
		if (jo.has(key))
			try {
				// When the key is absent the result stays null. A value that DateUtil cannot parse
				// yields the current time instead of null.
				ret = DateUtil.toCalendar(jo.getString(key));
			} catch (ParseException e) {
				ret = DateTime.now();
			}
		return ret;
	}

	public static boolean getBoolean(JSONObject jo, String key) throws JSONException {
		boolean ret = false;
		if (jo.has(key))
			try {
				// A present value that is not a boolean is caught and reads as false, the same as
				// an absent key.
				ret = jo.getBoolean(key);
			} catch (JSONException e) {
			}
		return ret;
	}

	public static User getUser(JSONObject jo, String key) throws JSONException {
		// A present key must hold a JSON object; any other value makes getJSONObject throw.
		return jo.has(key) ? new User(jo.getJSONObject(key)) : null;
	}

}
