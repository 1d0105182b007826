/*
 * Lists the favourites of the group whose id comes in the arguments and lets the user open one. It
 * reuses the overview's favourites layout with the create button hidden. Share and delete show
 * only for a group that is not read-only, and those taps, like item taps, go to the hosting
 * activity.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.Favorite
import com.rendavan.praktiske.model.ServiceBroker

/**
 * The articles of one favourite group; a group of the user's own can be shared and deleted.
 */
class FavoritesFragment : ListFragment() {

    interface OnFragmentInteractionListener {
        fun onArticlePickedFromFavorites(id: String?, title: String)
        fun onFavoriteGroupDelete(groupId: String)
        fun onFavoriteGroupShared(favoriteGroupId: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A group id is required here; a bundle made by getBundle always carries one.
        val groupId = requireArguments().getString(ARG_ID)!!
        val listener = activity as OnFragmentInteractionListener
        val share = view.findViewById<View>(R.id.share)
        val delete = view.findViewById<View>(R.id.delete)
        view.findViewById<View>(R.id.create).visibility = View.GONE
        // A missing group gives null, and null != false holds, so share and delete stay hidden
        // unless the group exists and readonly is false.
        if (ServiceBroker.getInstance().getFavoriteGroup(groupId)?.readonly != false) {
            share.visibility = View.GONE
            delete.visibility = View.GONE
        }
        share.setOnClickListener { listener.onFavoriteGroupShared(groupId) }
        delete.setOnClickListener { listener.onFavoriteGroupDelete(groupId) }
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            ServiceBroker.getInstance().getFavorites(groupId))
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The row's item is the object from getFavorites, so its id and headword open that
        // article.
        val favorite = l.getItemAtPosition(position) as Favorite
        (activity as OnFragmentInteractionListener).onArticlePickedFromFavorites(favorite.id, favorite.headword)
    }

    companion object {
        fun getBundle(groupId: String, title: String) = idAndTitle(groupId, title)
    }
}
