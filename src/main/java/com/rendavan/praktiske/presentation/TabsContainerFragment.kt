/*
 * Swaps the fragment inside tab_content to match the checked radio button, and passes main-menu
 * choices on to the hosting activity. onViewCreated sets the change listener before it checks a
 * default tab, so that first check already loads a list. onOptionsItemSelected casts the activity
 * to OnFragmentInteractionListener, so any host activity must implement it.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

/**
 * The start screen: tabs with the article lists and the favourite groups, and the main menu.
 */
class TabsContainerFragment : Fragment(R.layout.fragment_tabs) {

    /**
     * The activity hosting this fragment implements these callbacks; menu choices reach it through
     * the cast in onOptionsItemSelected.
     */
    interface OnFragmentInteractionListener {
        fun onActionSelected(actionId: Int)
        fun onShowOnboarding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tabs = view.findViewById<RadioGroup>(R.id.tabs)
        tabs.setOnCheckedChangeListener { _, checkedId ->
            val tab = when (checkedId) {
                // Each tab gets a new fragment. Any id not matched here, tab_all included, gets a
                // list built with a null argument.
                R.id.tab_illustrations -> GenericArticleListFragment.newInstance(ServiceBroker.ILLUSTRATION)
                R.id.tab_videos -> GenericArticleListFragment.newInstance(GenericArticleListFragment.VIDEOS)
                R.id.tab_favorites -> FavoritesOverviewFragment()
                else -> GenericArticleListFragment.newInstance(null)
            }
            // replace removes the previous tab's fragment, so tab_content holds one tab at a time.
            childFragmentManager.beginTransaction().replace(R.id.tab_content, tab).commit()
        }
        // After a configuration change the child manager restores the last tab, so a default is
        // checked only into an empty container. Checking it fires the listener above.
        if (childFragmentManager.findFragmentById(R.id.tab_content) == null) {
            tabs.check(R.id.tab_all)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val listener = activity as OnFragmentInteractionListener
        if (item.itemId == R.id.action_onboarding) {
            listener.onShowOnboarding()
        } else {
            listener.onActionSelected(item.itemId)
        }
        return true
    }
}
