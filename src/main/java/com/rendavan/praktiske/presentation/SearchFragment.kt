/*
 * Searches articles by the typed text together with a list of saved filter words held by the
 * broker. Each change to the query or to the filters calls showResults, which rebuilds both the
 * row of filter buttons and the result list. A tapped result goes to the hosting activity.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.Article
import com.rendavan.praktiske.model.ServiceBroker

/**
 * Search by headword; the typed word can be kept as a filter, and every filter must match.
 */
class SearchFragment : ListFragment() {

    interface OnFragmentInteractionListener {
        fun onArticlePickedFromSearch(id: String?, title: String)
    }

    private lateinit var mQuery: EditText
    private lateinit var mFilters: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val broker = ServiceBroker.getInstance()
        mQuery = view.findViewById(R.id.query)
        mFilters = view.findViewById(R.id.filters)
        mQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on each keystroke, so the results follow the typed text.
            override fun afterTextChanged(s: Editable?) = showResults()
        })
        view.findViewById<View>(R.id.add_filter).setOnClickListener {
            if (mQuery.text.isNotEmpty()) {
                broker.addSearchFilter(mQuery.text.toString())
                // Clearing the query fires the text watcher, which calls showResults and so also
                // shows the new filter's button; an empty query adds nothing.
                mQuery.text.clear()
            }
        }
        view.findViewById<View>(R.id.clear_filters).setOnClickListener {
            broker.clearSearchFilters()
            // Called here because clearing the filters leaves the query text unchanged, so the
            // watcher does not fire.
            showResults()
        }
        showResults()
    }

    private fun showResults() {
        val broker = ServiceBroker.getInstance()
        // The first two views of the row are the add and clear buttons; a button per filter follows.
        mFilters.removeViews(2, mFilters.childCount - 2)
        for (filter in broker.searchFilters) {
            mFilters.addView(Button(context).apply {
                // For example, the filter heart shows as "✕ heart", and a tap removes just that
                // filter.
                text = "✕ $filter"
                setOnClickListener {
                    broker.removeFilterSearch(filter)
                    showResults()
                }
            })
        }
        // Only the query text is passed here; the filters are kept in the broker.
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            broker.getSearchArticleSimpleSectioned(mQuery.text.toString()))
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val article = l.getItemAtPosition(position) as Article
        (activity as OnFragmentInteractionListener).onArticlePickedFromSearch(article.id, article.title)
    }
}
