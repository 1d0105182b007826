/*
 * Tests the search screen opened from the menu. The query lists articles whose headword contains
 * the typed text, and every filter added from a query must also match. The filters live in the
 * ServiceBroker singleton, which Host.start clears, so each test begins with none.
 */
package com.rendavan.praktiske

import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.Host.click
import com.rendavan.praktiske.Host.idle
import com.rendavan.praktiske.Host.pick
import com.rendavan.praktiske.Host.rows
import com.rendavan.praktiske.Host.screen
import com.rendavan.praktiske.Host.start
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.SearchFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun openSearch(): MainActivity {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_search)
        idle()
        assertTrue(screen(activity) is SearchFragment)
        return activity
    }

    /**
     * The rows are read right after setText, without idle, so the list must update synchronously
     * on the text change.
     */
    private fun type(activity: MainActivity, text: String): List<String> {
        screen(activity).requireView().findViewById<EditText>(R.id.query).setText(text)
        return rows(screen(activity) as ListFragment)
    }

    @Test
    fun typedTextListsTheMatchingArticlesAndAPickOpensOne() {
        val activity = openSearch()
        assertEquals(13, type(activity, "").size)
        // The match can sit inside the word: "glebr" lies within Knoglebrud.
        assertEquals(listOf("Knoglebrud"), type(activity, "glebr"))
        assertEquals(listOf<String>(), type(activity, "xyz"))

        type(activity, "glebr")
        pick(screen(activity) as ListFragment, "Knoglebrud")
        assertTrue(screen(activity) is ArticleFragment)
        assertEquals("Knoglebrud", activity.supportActionBar!!.title)
    }

    @Test
    fun everyFilterMustMatchAndRemovingOrClearingThemWidensTheResults() {
        val activity = openSearch()
        type(activity, "a")
        // The current query "a" becomes a stored filter. Results must then contain both "a" and
        // the new query "st", which drops Æggestok because it has no "a".
        click(activity, R.id.add_filter)
        assertEquals(listOf("a"), ServiceBroker.getInstance().searchFilters)
        assertEquals(listOf("Astma", "Hjertet, illustration"), type(activity, "st").sorted())

        // The filter's button, after the add and clear buttons, removes it.
        val filters = screen(activity).requireView().findViewById<ViewGroup>(R.id.filters)
        filters.getChildAt(2).performClick()
        assertEquals(listOf<String>(), ServiceBroker.getInstance().searchFilters)
        // With the filter removed, "st" alone also matches Æggestok again.
        assertEquals(listOf("Astma", "Hjertet, illustration", "Æggestok"), type(activity, "st").sorted())

        click(activity, R.id.add_filter)
        // "st" becomes a filter, so an empty query still returns the same three rows.
        assertEquals(listOf("Astma", "Hjertet, illustration", "Æggestok"), type(activity, "").sorted())
        click(activity, R.id.clear_filters)
        // With no filters and an empty query, all 13 rows come back.
        assertEquals(13, rows(screen(activity) as ListFragment).size)
    }
}
