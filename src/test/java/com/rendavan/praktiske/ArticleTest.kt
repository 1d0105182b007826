/*
 * Drives the article screen and the paywall through Host. The tests check view counting in
 * PersistenceManager, links inside an article, the info menu and purchasing against the
 * BillingClient test sets. PersistenceManager and BillingClient are shared singletons, so each
 * test starts through Host.start, which empties TEST_PURCHASABLE. The one test that fills
 * TEST_PRICES and TEST_OWNED empties them again itself.
 */
package com.rendavan.praktiske

import android.webkit.WebView
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.rendavan.praktiske.Host.click
import com.rendavan.praktiske.Host.idle
import com.rendavan.praktiske.Host.pick
import com.rendavan.praktiske.Host.screen
import com.rendavan.praktiske.Host.start
import com.rendavan.praktiske.Host.tab
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.BillingServiceBroker
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.BillingUtils
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.PurchaseFragment
import com.rendavan.praktiske.presentation.TabsContainerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArticleTest {

    private val persistence get() = PersistenceManager.getInstance()

    private fun content(activity: MainActivity) = screen(activity).requireView().findViewById<WebView>(R.id.content)

    private fun openAfterFreeViews(): MainActivity {
        val activity = start()
        // Uses up the free allowance before any article is opened, so picking Diabetes next is
        // expected to show the paywall instead of the article.
        repeat(BuildConfig.MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE) { persistence.incArticleViews() }
        pick(tab(activity), "Diabetes")
        return activity
    }

    @Test
    fun anArticleShowsItsHtmlCountsAViewAndItsLinksOpenArticles() {
        val activity = start()
        pick(tab(activity), "Allergi")
        assertEquals(1, persistence.articleViews)
        // The shadow WebView keeps the last HTML that the fragment passed to loadDataWithBaseURL.
        val html = shadowOf(content(activity)).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Allergi er en overreaktion"))

        // Calls the client's link handler directly, as a tapped link would. A true result means
        // the app handled the URL and navigated itself, and that second article raises the view
        // count to 2.
        val linked = shadowOf(content(activity)).webViewClient.shouldOverrideUrlLoading(content(activity), Host.LINK + "article/5")
        idle()
        assertTrue(linked)
        assertEquals("Astma", screen(activity).requireView().findViewById<TextView>(R.id.headword).text)
        assertEquals(2, persistence.articleViews)
    }

    @Test
    fun theInfoMenuOpensTheAboutArticle() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_info)
        idle()
        assertEquals("Om appen", activity.supportActionBar!!.title)
        assertEquals("Om Sundhedsfaglig", screen(activity).requireView().findViewById<TextView>(R.id.headword).text)
    }

    @Test
    fun afterTheFreeArticlesThePaywallShowsAndTheStoreRefusesThePurchase() {
        val activity = openAfterFreeViews()
        assertTrue(screen(activity) is PurchaseFragment)
        val text = screen(activity).requireView().findViewById<TextView>(R.id.text).text.toString()
        // TEST_PRICES is empty here, and the paywall text must still name the article and contain
        // "ukendt".
        assertTrue(text.contains("Diabetes") && text.contains("ukendt"))

        // The sku is not in TEST_PURCHASABLE, so the billing client reports BILLING_UNAVAILABLE.
        // The app must show a toast, record no purchase and stay on the paywall.
        click(activity, R.id.buy)
        assertEquals("Køb er ikke muligt lige nu", ShadowToast.getTextOfLatestToast())
        assertFalse(persistence.isPurchased)
        assertTrue(screen(activity) is PurchaseFragment)

        // Nothing was bought, so after cancelling, any other article still hits the paywall.
        click(activity, R.id.cancel)
        assertTrue(screen(activity) is TabsContainerFragment)
        pick(tab(activity), "Astma")
        assertTrue(screen(activity) is PurchaseFragment)
    }

    @Test
    fun aPurchaseOpensTheArticleAndLiftsThePaywall() {
        val activity = openAfterFreeViews()
        // With the sku purchasable, launchBillingFlow reports OK with one purchase. The app must
        // store it and then open the article that was blocked.
        BillingClient.TEST_PURCHASABLE.add("sundhedsfagligpayment")
        click(activity, R.id.buy)
        assertTrue(persistence.isPurchased)
        assertTrue(screen(activity) is ArticleFragment)
        assertEquals("Diabetes", activity.supportActionBar!!.title)
        assertFalse(BillingUtils.getInstance()!!.mustPurchaseToContinue())
    }

    @Test
    fun atStartTheStoresPriceAndOwnedItemsAreTaken() {
        BillingClient.TEST_PRICES["sundhedsfagligpayment"] = "49,00 kr."
        BillingClient.TEST_OWNED.add("sundhedsfagligpayment")
        try {
            // init reads prices and owned items from the billing client. The finally block empties
            // both shared collections even if init throws, so later tests meet a store with
            // nothing priced or owned.
            BillingServiceBroker.getInstance().init(RuntimeEnvironment.getApplication())
        } finally {
            BillingClient.TEST_PRICES.clear()
            BillingClient.TEST_OWNED.clear()
        }
        assertEquals("49,00 kr.", BillingUtils.getInstance()!!.getPrice())
        assertTrue(persistence.isPurchased)
    }
}
