/*
 * Shows one article: the headword, its html in a WebView, and buttons for notes, favourites and
 * sharing. The button labels reflect what the broker holds for this article. Each button tap, and
 * each link that resolves to an article, goes to the hosting activity through
 * OnFragmentInteractionListener. Creating the fragment also counts one article view with the
 * billing utility.
 */
package com.rendavan.praktiske.presentation

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

/**
 * Bundle keys that idAndTitle writes and that the screens of this package read back from their
 * arguments.
 */
internal const val ARG_ID = "id"
internal const val ARG_TITLE = "title"

/** The arguments of a screen that shows one article or group: its id, and the title for the toolbar. */
internal fun idAndTitle(id: String?, title: String) = Bundle().apply {
    putString(ARG_ID, id)
    putString(ARG_TITLE, title)
}

/**
 * Shows one article, and leads on to its notes, its favourite groups and sharing.
 */
class ArticleFragment : Fragment(R.layout.fragment_article) {

    interface OnFragmentInteractionListener {
        fun onArticlePickedFromArticle(id: String?, title: String)
        fun onShowNotes(articleId: String?)
        fun onFavoriteSelected(articleId: String?, articleTitle: String)
        fun onShareArticle(articleId: String?, articleTitle: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counted only on the first creation; a fragment recreated after, say, a rotation gets a
        // saved state and is not counted again.
        if (savedInstanceState == null) {
            BillingUtils.getInstance()?.incrementArticleViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val broker = ServiceBroker.getInstance()
        val id = requireArguments().getString(ARG_ID)
        val article = broker.getArticle(id)
        // The hosting activity must implement the listener, or this cast fails when the view is
        // made.
        val listener = activity as OnFragmentInteractionListener
        view.findViewById<TextView>(R.id.headword).text = article.title

        val notes = view.findViewById<Button>(R.id.notes)
        notes.setText(if (broker.hasNoteOrPhotos(id)) R.string.article_has_notes else R.string.article_notes)
        notes.setOnClickListener { listener.onShowNotes(id) }
        val favorite = view.findViewById<Button>(R.id.favorite)
        favorite.setText(if (broker.isArticleAsFavorite(id)) R.string.article_is_favorite else R.string.article_favorite)
        favorite.setOnClickListener { listener.onFavoriteSelected(id, article.title) }
        view.findViewById<View>(R.id.share).setOnClickListener { listener.onShareArticle(id, article.title) }

        val content = view.findViewById<WebView>(R.id.content)
        content.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                // A link whose last path segment is an article id opens that article.
                val linked = broker.getArticle(Uri.parse(url).lastPathSegment) ?: return false
                listener.onArticlePickedFromArticle(linked.id, linked.title)
                // Returning true stops the WebView from loading the url, since the linked article
                // opens as its own screen. A url that names no article returns false above and
                // loads in place.
                return true
            }
        }
        content.loadDataWithBaseURL(null, article.content, "text/html", "utf-8", null)
    }

    companion object {
        fun getBundle(id: String?, title: String) = idAndTitle(id, title)
    }
}
