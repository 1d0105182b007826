package com.rendavan.praktiske

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.rendavan.praktiske.presentation.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows; not a test.
 * Run: mvn -q test -Dtest=StartApp [-Durl=https://sundhedsfaglig.example/app/share/article/1]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        // With a url property the app starts as from a link: ACTION_VIEW with that data.
        System.getProperty("url")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Gives the start 200 ms of posted work, such as opening the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        print(activity)
        // The first start shows the onboarding: skip it as a user would.
        activity.findViewById<View>(R.id.skip)?.let {
            it.performClick()
            // Runs only what is due now, enough for the skip's screen change.
            shadowOf(Looper.getMainLooper()).idle()
            print(activity)
        }
    }

    private fun print(activity: MainActivity) {
        println("== ${activity.supportActionBar?.title}")
        show(activity.window.decorView)
        // A dialog has its own window outside the activity's decor view, so it is printed
        // separately and only while it shows.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { show(it.window!!.decorView) }
    }

    private fun show(view: View) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
