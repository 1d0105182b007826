/*
 * Tests favourite groups through the UI: the built-in group of all favourites, creating a group
 * through its dialog, and putting an article into a group and taking it out again. It also covers
 * sharing and deleting a group, and importing a group from a link. Group ids and contents are read
 * straight from ServiceBroker. Once one group has been created it sits at favoriteGroups[1], and
 * the all-favourites group is read with id "0".
 */
package com.rendavan.praktiske

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText

import com.rendavan.praktiske.Host.click
import com.rendavan.praktiske.Host.dialog
import com.rendavan.praktiske.Host.idle
import com.rendavan.praktiske.Host.pick
import com.rendavan.praktiske.Host.rows
import com.rendavan.praktiske.Host.screen
import com.rendavan.praktiske.Host.shared
import com.rendavan.praktiske.Host.start
import com.rendavan.praktiske.Host.tab
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.FavoritesFragment
import com.rendavan.praktiske.presentation.FavoritesOverviewSelectionFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.TabsContainerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    private val broker get() = ServiceBroker.getInstance()

    /**
     * Opens the favourites tab, presses create, types the name into the dialog and confirms. idle
     * lets the list refresh before the caller reads it.
     */
    private fun createGroup(activity: MainActivity, name: String) {
        click(activity, R.id.tab_favorites)
        click(activity, R.id.create)
        dialog().findViewById<EditText>(R.id.title)!!.setText(name)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theDatabasesOldFavouritesShowInTheGroupOfAllFavourites() {
        val activity = start()
        click(activity, R.id.tab_favorites)
        // A fresh start lists only the all-favourites row. Its contents come from favourites
        // already in the database, in the order Diabetes, Astma.
        assertEquals(listOf("Alle favoritter"), rows(tab(activity)))
        pick(tab(activity), "Alle favoritter")
        assertEquals(listOf("Diabetes", "Astma"), rows(screen(activity) as FavoritesFragment))
    }

    @Test
    fun anArticleIsPutIntoAGroupAndTakenOutAgain() {
        val activity = start()
        createGroup(activity, "Lunger")
        click(activity, R.id.tab_all)
        pick(tab(activity), "Influenza")
        // The label carries no star while the article is in no group.
        assertEquals("Favorit", screen(activity).requireView().findViewById<Button>(R.id.favorite).text)

        click(activity, R.id.favorite)
        // The selection list offers user groups only, without the all-favourites row.
        val selection = screen(activity) as FavoritesOverviewSelectionFragment
        assertEquals(listOf("Lunger"), rows(selection))
        pick(selection, "Lunger")
        // Picking a group checks its row and stores the article there. The article must then also
        // appear under group "0".
        assertTrue(selection.listView.isItemChecked(0))
        val group = broker.favoriteGroups[1].id
        assertEquals(listOf("Influenza"), broker.getFavorites(group).map { it.headword })
        assertTrue(broker.getFavorites("0").any { it.id == "11" })

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("Favorit ★", screen(activity).requireView().findViewById<Button>(R.id.favorite).text)
        click(activity, R.id.favorite)
        pick(screen(activity) as FavoritesOverviewSelectionFragment, "Lunger")
        // Picking the same group again takes the article out. With no group holding it,
        // isArticleAsFavorite turns false.
        assertFalse(broker.isArticleAsFavorite("11"))
    }

    @Test
    fun aGroupIsCreatedOpenedSharedAndDeleted() {
        val activity = start()
        createGroup(activity, "Hjerte/Kar")
        assertEquals(listOf("Alle favoritter", "Hjerte/Kar"), rows(tab(activity)))
        val group = broker.favoriteGroups[1].id
        // Adds an article through the broker rather than the UI, so the group has something to
        // show and share.
        broker.toggleArticleAsFavorite(group, "2", "Blodtryk")

        pick(tab(activity), "Hjerte/Kar")
        assertEquals("Hjerte/Kar", activity.supportActionBar!!.title)
        assertEquals(listOf("Blodtryk"), rows(screen(activity) as FavoritesFragment))
        click(activity, R.id.share)
        // The group name is percent-encoded in the link, so its slash becomes %2F, followed by the
        // article id 2.
        assertTrue(shared(activity).getStringExtra(Intent.EXTRA_TEXT)!!.contains(Host.LINK + "favorites/Hjerte%2FKar/2"))

        click(activity, R.id.delete)
        // Deleting asks for confirmation. Confirming returns to the tabs, with the group gone from
        // the list.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen(activity) is TabsContainerFragment)
        assertEquals(listOf("Alle favoritter"), rows(tab(activity)))
    }

    @Test
    fun aFavouritesLinkImportsTheGroupWithoutUnknownIdsAndOpensIt() {
        // The name segment decodes %25 to "%", %20 to a space and %2F to "/", which gives "50%
        // Hjerte/Kar". Of the ids 3, 999 and 5, only 3 (Diabetes) and 5 (Astma) exist, so the
        // group shows two articles.
        val activity = start(Host.LINK + "favorites/50%25%20Hjerte%2FKar/3/999/5")
        assertTrue(dialog().isShowing)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("50% Hjerte/Kar", activity.supportActionBar!!.title)
        assertEquals(listOf("Diabetes", "Astma"), rows(screen(activity) as FavoritesFragment))
        // Rotating imports nothing again.
        activity.recreate()
        idle()
        // The all-favourites group plus the one import make two; a second import on recreate would
        // make three.
        assertEquals(2, broker.favoriteGroups.size)
    }
}
