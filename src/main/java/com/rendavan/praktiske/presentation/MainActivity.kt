/*
 * Hosts the app's navigation graph and turns callbacks from its fragments into navigation,
 * favorite-folder changes and share intents. In onCreate the layout and navigation are set up.
 * About 100 ms later ServiceBroker is initialized, the launch intent is stored and the activity
 * registers for the init callback, so initialized() can handle any deep link once the broker is
 * ready. Deep links either open an article, through the same purchase gate as in-app picks, or
 * import a shared favorite folder. Sharing builds a text with a link whose path handleDeeplinking
 * can parse, then sends it through a chooser started on a worker thread.
 */
package com.rendavan.praktiske.presentation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.ActivityMainBinding
import com.rendavan.praktiske.model.ServiceBroker

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Implements each fragment's listener interface so that fragments call back here instead of
 * navigating themselves; ProgressIndicator lets them toggle the blocking progress view.
 */
class MainActivity : AppCompatActivity(), ServiceBroker.InitCallback, GenericArticleListFragment.OnFragmentInteractionListener,
    ArticleFragment.OnFragmentInteractionListener, TabsContainerFragment.OnFragmentInteractionListener,
    SearchFragment.OnFragmentInteractionListener, PurchaseFragment.OnFragmentInteractionListener,
    OnboardingContainerFragment.OnFragmentInteractionListener, FavoritesOverviewFragment.OnFragmentInteractionListener,
    FavoritesFragment.OnFragmentInteractionListener, FavoritesOverviewSelectionFragment.OnFragmentInteractionListener,
    ProgressIndicator {

    /**
     * Nullable, but set in onCreate; every later use asserts it with !!, so a callback arriving
     * before onCreate would throw.
     */
    private var mNavController: NavController? = null
    lateinit var binding : ActivityMainBinding
    /**
     * Holds the intent that is waiting for broker initialization. After handling, it is replaced
     * by an empty Intent, whose data is null, so a repeated initialized() call does nothing.
     */
    private lateinit var mIntentToBeHandled: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so that the inflated layout uses AppTheme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,R.layout.activity_main)

        // Handler() binds to the current thread's looper, the main thread here, so the runnable
        // runs there after onCreate has returned.
        Handler().postDelayed({
            ServiceBroker.getInstance().init(applicationContext)
            // Stored before registering, because initialized() reads this field and would throw on
            // an uninitialized lateinit otherwise. A recreated activity's link was handled before.
            mIntentToBeHandled = if (savedInstanceState == null) intent else Intent()
            ServiceBroker.getInstance().registerForInitCallback(this@MainActivity)
        }, 100)
        // Requires nav_host_fragment in activity_main, which is only findable after setContentView
        // above.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment)
        mNavController!!.addOnDestinationChangedListener { controller, destination, arguments -> }
        setSupportActionBar(binding.toolbar)
        NavigationUI.setupActionBarWithNavController(this, mNavController!!)
        // Checked on every creation, and before the delayed broker init has run.
        if (ServiceBroker.getInstance().showOnboarding()) {
            mNavController!!.navigate(R.id.action_to_onboardingFragment)
        }
    }

    /**
     * Called by ServiceBroker after registration; it consumes whatever intent the registering code
     * stored just before.
     */
    override fun initialized() {
        handleDeeplinking(mIntentToBeHandled)
        // Handled once; a later init notifies this activity again.
        mIntentToBeHandled = Intent()
    }

    /**
     * The new link reaches handleDeeplinking when the broker next calls initialized() for this
     * registration, with the same 100 ms delay as at launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Handler().postDelayed({
            mIntentToBeHandled = intent
            ServiceBroker.getInstance().registerForInitCallback(this@MainActivity)
        }, 100)
    }

    /**
     * Intents without data are ignored, as are paths with too few segments or an unknown action.
     */
    private fun handleDeeplinking(intent: Intent) {
        val data = intent.data
        if (data != null) {
            // The path starts with "/", so split yields an empty first segment; the action and ids
            // are found at the fixed positions below, e.g. "/a/b/article/42" gives ["", "a", "b",
            // "article", "42"], action at 3, id at 4.
            // The encoded path, so that an encoded "/" in a group title stays inside its segment.
            val segments = data.encodedPath!!.split("/")
            // A size above 4 guarantees index 4 exists. A shared favorite folder with no articles
            // still passes, because its title sits at index 4.
            if (segments.size > SHARE_PATH_INDEX_ARTICLE_ID) {
                if (SHARE_ARTICLE == segments[SHARE_PATH_INDEX_ACTION]) {
                    val id = segments[SHARE_PATH_INDEX_ARTICLE_ID]
                    // An unknown id yields null and the link is silently ignored.
                    val article = ServiceBroker.getInstance().getArticle(id)
                    if (article != null) {
                        onArticlePickedInner(article.id, article.title)
                    }
                } else if (SHARE_FAVORITES == segments[SHARE_PATH_INDEX_ACTION]) {
                    // Reverses the URLEncoder step in onFavoriteGroupShared, e.g. "Heart+care"
                    // becomes "Heart care".
                    val title = URLDecoder.decode(segments[SHARE_PATH_INDEX_FAVORITE_GROUP_TITLE], "utf-8")
                    // The returned value serves as the group id for the toggles and for opening
                    // the folder.
                    val group = ServiceBroker.getInstance().addFavoriteFolder(title)
                    var i = SHARE_PATH_INDEX_FAVORITE_GROUP_FIRST_ARTICLE_OFFSET
                    val len = segments.size
                    // Walks from index 5 to the end; ids with no matching article are skipped, so
                    // the folder keeps only known articles.
                    while (i < len) {
                        val id = segments[i]
                        val article = ServiceBroker.getInstance().getArticle(id)
                        if (article != null) {
                            ServiceBroker.getInstance().toggleArticleAsFavorite(group, id, article.title)
                        }
                        i++
                    }
                    // The import has already happened by now; the dialog only reports it, and its
                    // OK button opens the folder.
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(getString(R.string.sharing_import_confimation, title))
                    builder.setPositiveButton(R.string.sharing_import_confimation_ok) { dialog, which ->
                        onFavoriteGroupClicked(
                            group,
                            title
                        )
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default handling when the navigation graph has nothing to pop.
        return mNavController!!.navigateUp() || super.onSupportNavigateUp()
    }

    /**
     * Action ids other than search and info are ignored.
     */
    override fun onActionSelected(actionId: Int) {
        if (actionId == R.id.action_search) {
            mNavController!!.navigate(R.id.action_to_searchFragment)
        } else if (actionId == R.id.action_info) {
            mNavController!!.navigate(
                R.id.action_to_articleFragment,
                ArticleFragment.getBundle(getString(R.string.about_us_content_id), getString(R.string.menu_info))
            )
        }
    }

    /**
     * Single entry point for all article picks, so the purchase check applies to each of them.
     * When purchase is required, the same id and title go to the purchase screen instead of the
     * article.
     */
    fun onArticlePickedInner(id: String?, title: String) {
        if (BillingUtils.getInstance()?.mustPurchaseToContinue()!!) {
            mNavController!!.navigate(R.id.action_to_purchaseFragment, PurchaseFragment.getBundle(id, title))
        } else {
            mNavController!!.navigate(R.id.action_to_articleFragment, ArticleFragment.getBundle(id, title))
        }
    }

    override fun onShowOnboarding() {
        mNavController!!.navigate(R.id.action_to_onboardingFragment)
    }

    /**
     * Purchase, cancel and skip each pop one entry, returning to the screen beneath the purchase
     * or onboarding screen.
     */
    override fun onPurchase() {
        mNavController!!.popBackStack()
    }

    override fun onPurchaseCancel() {
        mNavController!!.popBackStack()
    }

    override fun onSkipOnboarding() {
        mNavController!!.popBackStack()
    }

    override fun onShowNotes(articleId: String?) {
        mNavController!!.navigate(R.id.action_to_notesFragment, NotesFragment.getBundle(articleId))
    }

    override fun hideBlockingProgress() {
        binding.progress.visibility = View.GONE
    }

    override fun showBlockingProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    override fun onFavoriteGroupClicked(groupId: String, title: String) {
        mNavController!!.navigate(R.id.action_to_favoritesFragment, FavoritesFragment.getBundle(groupId, title))
    }

    /**
     * The typed name is passed on as it is, empty or not. The dialog has no separate handling of
     * its own after that.
     */
    override fun onFavoriteGroupCreate() {
        val layout = layoutInflater.inflate(R.layout.alert_group_name, null)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.favorites_add_title)
        builder.setView(layout)
        builder.setPositiveButton(R.string.favorites_add_title_ok) { dialog, which ->
            val name = layout.findViewById<EditText>(R.id.title).text.toString()
            ServiceBroker.getInstance().addFavoriteFolder(name)
        }
        builder.setNegativeButton(R.string.favorites_add_title_cancel) { dialog, which -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
        // Focus and the soft keyboard are requested after show(), once the dialog's view is
        // attached.
        layout.findViewById<EditText>(R.id.title).requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(layout.findViewById<View>(R.id.title), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A null article id navigates with no arguments instead of building a bundle.
     */
    override fun onFavoriteSelected(articleId: String?, articleTitle: String) {
        mNavController!!.navigate(
            R.id.action_to_favoritesSelectionFragment,
            if (articleId == null) null else FavoritesOverviewSelectionFragment.getBundle(articleId, articleTitle)
        )
    }

    override fun onFavoriteGroupToggles(groupId: String, articleId: String, title: String) {
        ServiceBroker.getInstance().toggleArticleAsFavorite(groupId, articleId, title)
    }

    override fun onShareArticle(articleId: String?, articleTitle: String) {
        val article = ServiceBroker.getInstance().getArticle(articleId)
        val notesText = ServiceBroker.getInstance().getNote(articleId)
        val photos = ServiceBroker.getInstance().getPhotosForArticleAsList(articleId)
        val subject = getString(R.string.app_name)
        // The link's last part, "article/<id>", is the action and id that handleDeeplinking reads
        // at segment positions 3 and 4.
        val noNotesText = getString(
            R.string.sharing_text_without_notes,
            getString(R.string.app_name),
            article.title,
            getString(R.string.app_name),
            article.title,
            getString(
                R.string.sharing_link,
                getString(R.string.SHARE_VIA_SERVER_PROTOCOL),
                getString(R.string.SHARE_VIA_SERVER_DOMAIN),
                getString(R.string.SHARE_VIA_SERVER_PATH),
                SHARE_ARTICLE + "/" + article.id
            )
        )
        // Built even when only noNotesText ends up being used.
        val fullText = noNotesText + getString(R.string.sharing_text_added_notes, notesText)
        // && binds tighter than ||, so the choice is offered when notes are non-empty, or when
        // photos is non-null and has at least one entry.
        if (!TextUtils.isEmpty(notesText) || photos != null && photos.size > 0) {
            val items =
                arrayOf<CharSequence>(getString(R.string.sharing_without_notes), getString(R.string.sharing_with_notes))
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle(getString(R.string.sharing_with))
            // Item 0 shares without notes or photos, and item 1 shares the notes text together
            // with the photos.
            builder.setItems(items) { dialog, item ->
                if (item == 0) {
                    share(subject, noNotesText, null)
                } else {
                    share(subject, fullText, photos)
                }
            }
            builder.setNegativeButton(getString(R.string.sharing_dialog_cancel)) { dialog, which -> dialog.dismiss() }
            builder.show()
        } else {
            share(subject, noNotesText, null)
        }
    }

    /**
     * Uses ACTION_SEND_MULTIPLE with an image/jpeg type even when no photos are attached. The
     * chooser is started from a new thread.
     */
    fun share(subject: String?, content: String?, photos: ArrayList<String>?) {
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, content)
        val thread = Thread(Runnable {
            try {
                if (photos != null) {
                    val uriList = ArrayList<Uri>()
                    // FileProvider.getUriForFile throws IllegalArgumentException for a path
                    // outside the provider's configured roots. The catch below only prints it, and
                    // then no chooser appears.
                    for (path in photos) {
                        val file = File(path)
                        uriList.add(
                            FileProvider.getUriForFile(
                                this@MainActivity,
                                "com.rendavan.sundhedsfaglig.provider",
                                file
                            )
                        )
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                    // Lets the receiving app read the content URIs in EXTRA_STREAM.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.sharing_with)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        thread.start()
    }

    /**
     * Deletes only after confirmation, then pops the back stack to leave the deleted folder's
     * screen. The null negative listener just dismisses the dialog.
     */
    override fun onFavoriteGroupDelete(groupId: String) {
        val fo = ServiceBroker.getInstance().getFavoriteGroup(groupId)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.favorites_delete, fo.title))
        builder.setPositiveButton(R.string.favorites_delete_ok) { dialog, which ->
            ServiceBroker.getInstance().deleteFavoriteGroup(groupId)
            mNavController!!.popBackStack()
        }
        builder.setNegativeButton(R.string.favorites_delete_cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    override fun onFavoriteGroupShared(favoriteGroupId: String) {
        val fo = ServiceBroker.getInstance().getFavoriteGroup(favoriteGroupId)
        val subject = getString(R.string.app_name)
        // Builds "<encoded title>/<id>/<id>..." to match the favorites layout that
        // handleDeeplinking expects. For example, title "Heart care" with ids 7 and 9 gives
        // "Heart+care/7/9", and an empty folder gives only the title.
        val path = StringBuffer()
        path.append(URLEncoder.encode(fo.title, "utf-8"))
        for (f in fo.getFavorites()) {
            path.append("/")
            path.append(f.id)
        }
        val text = getString(
            R.string.sharing_text_favorite_group,
            getString(R.string.app_name),
            getString(R.string.app_name),
            fo.title,
            getString(
                R.string.sharing_link,
                getString(R.string.SHARE_VIA_SERVER_PROTOCOL),
                getString(R.string.SHARE_VIA_SERVER_DOMAIN),
                getString(R.string.SHARE_VIA_SERVER_PATH),
                SHARE_FAVORITES + "/" + path
            )
        )
        share(subject, text, null)
    }

    /**
     * All five pick callbacks delegate to onArticlePickedInner, so articles reached from any
     * screen pass the same purchase check.
     */
    override fun onArticlePickedFromList(id: String?, title: String) {
        onArticlePickedInner(id, title)
    }

    override fun onArticlePickedFromArticle(id: String?, title: String) {
        onArticlePickedInner(id, title)
    }

    override fun onArticlePickedFromSearch(id: String?, title: String) {
        onArticlePickedInner(id, title)
    }

    override fun onArticlePickedFromFavorites(id: String?, title: String) {
        onArticlePickedInner(id, title)
    }

    override fun onArticlePickedFromPurchase(id: String?, title: String) {
        onArticlePickedInner(id, title)
    }

    companion object {
        /**
         * Compared with segment 3 of a deep-link path, and used as the first part of the path when
         * building share links.
         */
        private const val SHARE_ARTICLE = "article"
        private const val SHARE_FAVORITES = "favorites"

        // Segment positions in the deep-link path split on "/"
        private const val SHARE_PATH_INDEX_ACTION = 3
        private const val SHARE_PATH_INDEX_ARTICLE_ID = 4

        // For favorites: title, then the article ids of the group
        private const val SHARE_PATH_INDEX_FAVORITE_GROUP_TITLE = 4
        /**
         * Article ids follow directly after the title, so this must stay one more than the title
         * index.
         */
        private const val SHARE_PATH_INDEX_FAVORITE_GROUP_FIRST_ARTICLE_OFFSET = 5
    }
}
