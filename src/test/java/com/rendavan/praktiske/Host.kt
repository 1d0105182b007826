/*
 * Gives the Robolectric tests one way to start MainActivity and to read and drive the screen that
 * the navigation host shows. start resets state that the app's singletons and FileProvider keep
 * between tests before it builds the activity, so every test goes through it. The other helpers
 * find fragments by container id and call idle after each action, so posted work runs before the
 * assertions.
 */
package com.rendavan.praktiske

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment

import com.android.billingclient.api.BillingClient
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.MainActivity

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/** Starts the app as its host does and reads its screens, for the tests. */
object Host {
    /**
     * Prefix of the app links that tests pass to start and look for in shared text.
     */
    const val LINK = "https://sundhedsfaglig.example/app/share/"

    /**
     * A url starts the activity with ACTION_VIEW on that link. onboarding = false marks onboarding
     * as seen first. wait = false returns before the main looper runs, so a test can see the
     * loading state.
     */
    fun start(url: String? = null, onboarding: Boolean = false, wait: Boolean = true): MainActivity {
        // The singletons outlive a test: drop the earlier tests' database, screens and filters.
        val fields = ServiceBroker::class.java.declaredFields.onEach { it.isAccessible = true }
        // The fields are found by name through reflection. Renaming them in ServiceBroker makes
        // first throw NoSuchElementException at run time.
        fields.first { it.name == "mDb" }.set(ServiceBroker.getInstance(), null)
        (fields.first { it.name == "mInitCallbackList" }.get(ServiceBroker.getInstance()) as MutableList<*>).clear()
        ServiceBroker.getInstance().clearSearchFilters()
        // FileProvider keeps the folders of the first test's app.
        val paths = FileProvider::class.java.getDeclaredField("sCache")
        paths.isAccessible = true
        (paths.get(null) as MutableMap<*, *>).clear()
        BillingClient.TEST_PURCHASABLE.clear()
        if (!onboarding) {
            PersistenceManager.getInstance().disableShowOnboarding()
        }
        val intent = if (url == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // setup takes the activity through create, start, postCreate, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (wait) {
            idle()
        }
        return activity
    }

    /**
     * Runs main-looper tasks due within 200 ms of Robolectric's clock, so posted and briefly
     * delayed UI work finishes. Anything delayed longer stays queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    fun screen(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun tab(activity: MainActivity): ListFragment =
        screen(activity).childFragmentManager.findFragmentById(R.id.tab_content) as ListFragment

    fun rows(list: ListFragment) = (0 until list.listAdapter!!.count).map { list.listAdapter!!.getItem(it).toString() }

    fun pick(list: ListFragment, row: String) {
        // A row text that is not in the list gives position -1.
        list.listView.performItemClick(View(list.context), rows(list).indexOf(row), 0)
        idle()
    }

    /** The intent that the app handed to the share chooser; it starts it from a thread of its own. */
    fun shared(activity: MainActivity): Intent {
        // Polls up to 100 times and sleeps 50 ms only while nothing has been started, which bounds
        // the wait at about 5 s. Started intents of other actions are skipped without sleeping.
        repeat(100) {
            val started = shadowOf(activity).nextStartedActivity
            if (started?.action == Intent.ACTION_CHOOSER) {
                return started.getParcelableExtra(Intent.EXTRA_INTENT)!!
            }
            if (started == null) {
                Thread.sleep(50)
            }
        }
        throw AssertionError("nothing was shared")
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun click(activity: MainActivity, id: Int) {
        screen(activity).requireView().findViewById<View>(id).performClick()
        idle()
    }
}
