/*
 * Tests the notes screen opened from an article: keeping a note and a camera photo, and deleting
 * the photo. It also covers sharing an article plain or with its note and photo, and opening
 * articles from links. takePhoto answers the app's camera request with an empty RESULT_OK intent,
 * so the app must find the photo at the place it chose itself. Photos are checked through
 * ServiceBroker under article id "2", which belongs to Blodtryk.
 */
package com.rendavan.praktiske

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.rendavan.praktiske.Host.click
import com.rendavan.praktiske.Host.dialog
import com.rendavan.praktiske.Host.idle
import com.rendavan.praktiske.Host.pick
import com.rendavan.praktiske.Host.screen
import com.rendavan.praktiske.Host.shared
import com.rendavan.praktiske.Host.start
import com.rendavan.praktiske.Host.tab
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.NotesFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesTest {

    private fun back(activity: MainActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Takes a photo as the camera would: the app's camera intent, then its result. */
    private fun takePhoto(activity: MainActivity) {
        click(activity, R.id.add_photo)
        // The shadow records the intent the app started for a result, with its request code, which
        // receiveResult needs to route the answer back.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        idle()
    }

    @Test
    fun aNoteAndAPhotoAreKeptAndThePhotoCanBeDeleted() {
        val activity = start()
        pick(tab(activity), "Blodtryk")
        // A label without a check mark means the article has no note yet.
        assertEquals("Noter", screen(activity).requireView().findViewById<Button>(R.id.notes).text)
        click(activity, R.id.notes)
        assertTrue(screen(activity) is NotesFragment)
        screen(activity).requireView().findViewById<EditText>(R.id.note).setText("Mål to gange")
        takePhoto(activity)
        val photos = ServiceBroker.getInstance().getPhotosForArticleAsList("2")
        assertEquals(1, photos.size)
        assertTrue(photos[0].contains("/photos/"))
        val shown = screen(activity).requireView().findViewById<ViewGroup>(R.id.photos)
        // With one photo stored, the photos container must hold an ImageView at child index 2.
        assertTrue(shown.getChildAt(2) is ImageView)

        back(activity)
        // After leaving the notes screen, the label carries a check mark because a note is stored.
        assertEquals("Noter ✓", screen(activity).requireView().findViewById<Button>(R.id.notes).text)
        click(activity, R.id.notes)
        assertEquals("Mål to gange", screen(activity).requireView().findViewById<EditText>(R.id.note).text.toString())
        // Clicking the child at index 3 must delete the only photo, as the broker's count drops to
        // 0.
        screen(activity).requireView().findViewById<ViewGroup>(R.id.photos).getChildAt(3).performClick()
        assertEquals(0, ServiceBroker.getInstance().getPhotosForArticleAsList("2").size)
    }

    @Test
    fun anArticleIsSharedPlainOrWithItsNoteAndPhotos() {
        val activity = start()
        pick(tab(activity), "Blodtryk")
        // With no note or photo, share goes straight to the chooser with the headword and the
        // article link.
        click(activity, R.id.share)
        val plain = shared(activity).getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(plain.contains("Blodtryk") && plain.contains(Host.LINK + "article/2"))

        click(activity, R.id.notes)
        screen(activity).requireView().findViewById<EditText>(R.id.note).setText("Mål to gange")
        takePhoto(activity)
        back(activity)
        click(activity, R.id.share)
        // Once a note and a photo exist, share first offers a choice in a dialog. Item 1 is
        // expected to include them.
        dialog().listView.performItemClick(null, 1, 1)
        val full = shared(activity)
        // The note ends the shared text, and the one photo travels in EXTRA_STREAM as a URI from
        // the expected provider authority.
        assertTrue(full.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Mål to gange"))
        val photo = full.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("com.rendavan.sundhedsfaglig.provider", photo.authority)
    }

    @Test
    fun anArticleLinkOpensTheArticleAndAnUnknownIdIsSkipped() {
        var activity = start(Host.LINK + "article/3")
        assertTrue(screen(activity) is ArticleFragment)
        assertEquals("Diabetes", activity.supportActionBar!!.title)

        // An unknown id opens no article, so the title stays as on the start screen.
        activity = start(Host.LINK + "article/999")
        assertEquals("Sundhedsfaglig", activity.supportActionBar!!.title)
    }
}
