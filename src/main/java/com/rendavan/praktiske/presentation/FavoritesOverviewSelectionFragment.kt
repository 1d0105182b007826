/*
 * Lists the groups the user made, with a check on each group that already holds the article in the
 * arguments. A tap hands the group id, article id and title to the hosting activity to toggle
 * membership.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.model.ServiceBroker

/**
 * The user's favourite groups, each checked when the article is in it; a tap toggles it.
 */
class FavoritesOverviewSelectionFragment : ListFragment() {

    interface OnFragmentInteractionListener {
        fun onFavoriteGroupToggles(groupId: String, articleId: String, title: String)
    }

    /**
     * Built once with the fragment object and leaves out the read-only group, so row positions
     * index this list.
     */
    private val mGroups = ServiceBroker.getInstance().favoriteGroups.filter { !it.readonly }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val articleId = requireArguments().getString(ARG_ID)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, mGroups.map { it.title })
        // Row i shows mGroups[i], so an article found in groups 0 and 2 checks rows 0 and 2.
        mGroups.forEachIndexed { i, group -> listView.setItemChecked(i, group.favorites.any { it.id == articleId }) }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val arguments = requireArguments()
        (activity as OnFragmentInteractionListener).onFavoriteGroupToggles(
            mGroups[position].id, arguments.getString(ARG_ID)!!, arguments.getString(ARG_TITLE)!!)
    }

    companion object {
        fun getBundle(articleId: String, title: String) = idAndTitle(articleId, title)
    }
}
