/*
 * Lists the favourite groups and rebuilds the list whenever the shared preferences change, so a
 * group created or imported elsewhere shows up at once. It reuses the favourites layout with share
 * and delete hidden. A tap on create or on a group is handed to the hosting activity.
 */
package com.rendavan.praktiske.presentation

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.FavoriteGroup
import com.rendavan.praktiske.model.ServiceBroker

/**
 * The favourites tab: the favourite groups, and a button that creates one.
 */
class FavoritesOverviewFragment : ListFragment() {

    interface OnFragmentInteractionListener {
        fun onFavoriteGroupClicked(groupId: String, title: String)
        fun onFavoriteGroupCreate()
    }

    /**
     * Kept beside the adapter, which holds only display titles, so a tapped position maps back to
     * its group.
     */
    private var mGroups = ArrayList<FavoriteGroup>()

    // A new or imported group shows as soon as it is stored.
    private val mRefresh = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showGroups() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.share).visibility = View.GONE
        view.findViewById<View>(R.id.delete).visibility = View.GONE
        view.findViewById<View>(R.id.create).setOnClickListener {
            (activity as OnFragmentInteractionListener).onFavoriteGroupCreate()
        }
        // The listener fires on any key, so a change to a note or the view count also rebuilds the
        // list. The preferences keep only a weak reference to the listener, which is why it lives
        // in a field.
        PersistenceManager.getInstance().preferences.registerOnSharedPreferenceChangeListener(mRefresh)
        showGroups()
    }

    override fun onDestroyView() {
        // Paired with the registration in onViewCreated, so a change after the view is gone no
        // longer triggers showGroups.
        PersistenceManager.getInstance().preferences.unregisterOnSharedPreferenceChangeListener(mRefresh)
        super.onDestroyView()
    }

    private fun showGroups() {
        mGroups = ServiceBroker.getInstance().favoriteGroups
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, mGroups.map { title(it) })
    }

    // The read-only group holds every favourite; its stored title is empty.
    private fun title(group: FavoriteGroup) = if (group.readonly) getString(R.string.favorites_all) else group.title

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The position indexes mGroups directly, since the titles were mapped in the same order.
        val group = mGroups[position]
        (activity as OnFragmentInteractionListener).onFavoriteGroupClicked(group.id, title(group))
    }
}
