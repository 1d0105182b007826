/*
 * Tests the start: a progress view while the database opens, the all-articles list that follows,
 * onboarding on the first start only and again from the menu, and the illustration and video tabs.
 */
package com.rendavan.praktiske

import android.view.View
import android.widget.TextView

import com.rendavan.praktiske.Host.click
import com.rendavan.praktiske.Host.idle
import com.rendavan.praktiske.Host.pick
import com.rendavan.praktiske.Host.rows
import com.rendavan.praktiske.Host.screen
import com.rendavan.praktiske.Host.start
import com.rendavan.praktiske.Host.tab
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.OnboardingContainerFragment
import com.rendavan.praktiske.presentation.TabsContainerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsTheListOfAllArticlesOnceTheDatabaseIsOpen() {
        // wait = false returns before the looper runs, so the progress view is still visible. idle
        // lets the database open and hides it.
        val activity = start(wait = false)
        assertEquals(View.VISIBLE, activity.binding.progress.visibility)
        idle()
        assertEquals(View.GONE, activity.binding.progress.visibility)
        assertEquals("Sundhedsfaglig", activity.supportActionBar!!.title)
        val articles = rows(tab(activity))
        assertEquals(12, articles.size)
        // Headwords starting with Æ, Ø, Å and β must all come through into the list.
        assertTrue(articles.containsAll(listOf("Allergi", "Æggestok", "Øjenbetændelse", "Åreknuder", "β-blokkere")))
        // The about article is no entry of the lists.
        assertTrue("Om Sundhedsfaglig" !in articles)
        assertTrue(ServiceBroker.getInstance().getAllArticlesSimple("1").none { it.id == "1" })
    }

    @Test
    fun onboardingShowsOnTheFirstStartOnlyAndAgainFromTheMenu() {
        // onboarding = true leaves the stored flag alone, so this first start shows onboarding,
        // and skip stores it as done.
        var activity = start(onboarding = true)
        assertTrue(screen(activity) is OnboardingContainerFragment)
        click(activity, R.id.skip)
        assertTrue(screen(activity) is TabsContainerFragment)

        // Host.start does not reset PersistenceManager, so the second start shows the tabs only
        // because the skip was stored.
        activity = Host.start(onboarding = true)
        assertTrue(screen(activity) is TabsContainerFragment)
        // The menu item is handled by TabsContainerFragment, which passes it to the activity's
        // onShowOnboarding.
        shadowOf(activity).clickMenuItem(R.id.action_onboarding)
        idle()
        assertTrue(screen(activity) is OnboardingContainerFragment)
    }

    @Test
    fun tabsListIllustrationsAndVideosAndAPickOpensTheArticle() {
        val activity = start()
        click(activity, R.id.tab_illustrations)
        // Each tab lists only its own kind: one illustration and one video in the test data.
        assertEquals(listOf("Hjertet, illustration"), rows(tab(activity)))
        click(activity, R.id.tab_videos)
        assertEquals(listOf("Feber"), rows(tab(activity)))

        pick(tab(activity), "Feber")
        assertTrue(screen(activity) is ArticleFragment)
        assertEquals("Feber", activity.supportActionBar!!.title)
        assertEquals("Feber", screen(activity).requireView().findViewById<TextView>(R.id.headword).text)
    }
}
