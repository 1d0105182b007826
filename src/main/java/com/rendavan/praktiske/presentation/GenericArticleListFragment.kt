package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.Article
import com.rendavan.praktiske.model.ServiceBroker

/**
 * One of the article lists of the start screen: all articles, illustrations or videos.
 */
class GenericArticleListFragment : ListFragment(), ServiceBroker.InitCallback {

    interface OnFragmentInteractionListener {
        fun onArticlePickedFromList(id: String?, title: String)
    }

    // Not before onStart: the activity's views are not bound while its layout inflates this list.
    override fun onStart() {
        super.onStart()
        // A list that already has its adapter is not loaded again.
        if (listAdapter == null) {
            (activity as ProgressIndicator).showBlockingProgress()
            ServiceBroker.getInstance().registerForInitCallback(this)
        }
    }

    /**
     * Without a view, requireContext and the activity cast below could fail.
     */
    override fun initialized() {
        // The broker keeps every callback, also those of lists that are gone.
        if (view == null) {
            return
        }
        val broker = ServiceBroker.getInstance()
        val aboutUs = getString(R.string.about_us_content_id)
        // Any other value, null included, gives all articles.
        val articles = when (requireArguments().getString(LIST)) {
            ServiceBroker.ILLUSTRATION -> broker.getAllIllustrationsArticlesSimple(aboutUs)
            VIDEOS -> broker.getAllVideosArticlesSimple(aboutUs)
            else -> broker.getAllArticlesSimple(aboutUs)
        }
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, articles)
        (activity as ProgressIndicator).hideBlockingProgress()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val article = l.getItemAtPosition(position) as Article
        (activity as OnFragmentInteractionListener).onArticlePickedFromList(article.id, article.title)
    }

    companion object {
        private const val LIST = "list"
        const val VIDEOS = "videos"

        fun newInstance(list: String?) = GenericArticleListFragment().apply {
            arguments = Bundle().apply { putString(LIST, list) }
        }
    }
}
