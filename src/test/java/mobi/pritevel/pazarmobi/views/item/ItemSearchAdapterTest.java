/*
 * Loads the market tree from the stub's seed.json before each test, so market names and paths are
 * known. It then sets queries on ItemSearchAdapter and reads each cursor row as text and path
 * joined by a bar. Market rows appear at once. Word rows come from the server later and have a
 * null path. The second test stops the stub after a first fetch and checks that a new adapter
 * still gets the word.
 */
package mobi.pritevel.pazarmobi.views.item;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.data.Pazar;

/** Suggestions: words (from 3 letters on, /ac kept for an hour) and market names with their path. */
public class ItemSearchAdapterTest extends AppTestCase {
	@Before
	public void seedMarkets() throws Exception {
		InputStream in = getClass().getResourceAsStream("/apistub/seed.json");
		// Using the start-of-input delimiter makes Scanner return the whole stream as a single
		// token.
		String seed = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// The new Pazar is discarded; the test relies on what its constructor records from the
		// pazars object.
		new Pazar(new JSONObject(seed).getJSONObject("pazars"), null);
	}

	@Test
	public void wordsFromThreeLettersMarketsFromAnyAndTheRootNever() throws Exception {
		ItemSearchAdapter a = new ItemSearchAdapter(RuntimeEnvironment.getApplication());
		a.setQuery("ki");
		// Two letters give market rows only, and they are there with no wait.
		assertEquals(Arrays.asList("Akıllı Telefon|Elektronik>Telefon>Akıllı Telefon", "Kitap|Hobi>Kitap"), rows(a));
		a.setQuery("tüm");
		assertEquals(0, rows(a).size());
		a.setQuery("kit");
		// Word rows arrive after the request, so the test waits for two rows; the word comes
		// before the market.
		waitFor(() -> rows(a).size() == 2);
		assertEquals(Arrays.asList("kitapları|null", "Kitap|Hobi>Kitap"), rows(a));
		a.setQuery("kitapl");
		// kitapl no longer matches the market name Kitap, so only the word row is left.
		assertEquals(Arrays.asList("kitapları|null"), rows(a));
		// Capitals and the dotted İ fold as the words and names do.
		a.setQuery("KİTAP");
		assertEquals(Arrays.asList("kitapları|null", "Kitap|Hobi>Kitap"), rows(a));
	}

	@Test
	public void aNewAdapterGetsTheWordsFromTheCache() throws Exception {
		ItemSearchAdapter a = new ItemSearchAdapter(RuntimeEnvironment.getApplication());
		a.setQuery("sağ");
		waitFor(() -> rows(a).size() == 1);
		String url = server.url();
		// The stopped server's own URL is kept as the API address, so adapter b can only find the
		// word in the cache.
		server.stop();
		System.setProperty("pazarmobi.api", url);
		ItemSearchAdapter b = new ItemSearchAdapter(RuntimeEnvironment.getApplication());
		b.setQuery("sağ");
		waitFor(() -> rows(b).equals(Arrays.asList("sağlam|null")));
		// Starts the stub again and stores it back in the shared server field for later tests.
		server = apistub.ApiServer.start();
	}

	static List<String> rows(ItemSearchAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = adapter.getCursor();
		// moveToPosition returns false once past the last row, which ends the loop. Columns 1 and
		// 2 hold the text and the path.
		for (int i = 0; c.moveToPosition(i); i++)
			rows.add(c.getString(1) + "|" + c.getString(2));
		return rows;
	}
}
