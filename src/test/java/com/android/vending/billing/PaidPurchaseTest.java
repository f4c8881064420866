package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.jobs.BuyTest;
import mobi.pritevel.pazarmobi.utils.SessionManager;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;

/** Job 28 with the billing stand-in switched to paid: the credit reaches the caller (RESULT_OK) and the session. */
public class PaidPurchaseTest extends AppTestCase {
	@Test
	public void paidPurchaseCreditsFramesAndReturnsOk() throws Exception {
		signIn("fb-ayse");
		final ProductListActivity products = BuyTest.openPurchase(startMain());
		PlayBilling.paid = true;
		try {
			BuyTest.buyFirst(products);
			waitFor(new Condition() {
				public boolean met() {
					return products.isFinishing();
				}
			});
		} finally {
			PlayBilling.paid = false;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(products).getResultCode());
		assertEquals(10, App.currentUser().frames);
		assertEquals(10, new SessionManager(RuntimeEnvironment.getApplication()).getCurrentUser().frames);
	}
}
