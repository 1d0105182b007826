/*
 * Shows the onboarding layout and passes a tap on its skip button to the hosting activity, which
 * must implement OnFragmentInteractionListener.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R

/**
 * The introduction shown on the first start.
 */
class OnboardingContainerFragment : Fragment(R.layout.fragment_onboarding) {

    interface OnFragmentInteractionListener {
        fun onSkipOnboarding()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.skip).setOnClickListener {
            (activity as OnFragmentInteractionListener).onSkipOnboarding()
        }
    }
}
