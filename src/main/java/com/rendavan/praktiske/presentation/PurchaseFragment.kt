/*
 * Shows the purchase offer, with its price, for the article named in the arguments; buy starts the
 * billing purchase. Once the purchase completes, the activity first hears onPurchase and then gets
 * the article to open. Cancel only tells the activity.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R

/**
 * The paywall: shows the price, buys access, and then opens the article that was asked for.
 */
class PurchaseFragment : Fragment(R.layout.fragment_purchase) {

    interface OnFragmentInteractionListener {
        fun onPurchase()
        fun onPurchaseCancel()
        fun onArticlePickedFromPurchase(id: String?, title: String)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val id = requireArguments().getString(ARG_ID)
        // The title is required for the offer text; getBundle always passes one.
        val title = requireArguments().getString(ARG_TITLE)!!
        val listener = activity as OnFragmentInteractionListener
        // Without the billing utility or a stored price, the text shows the unknown-price string.
        val price = BillingUtils.getInstance()?.getPrice() ?: getString(R.string.purchase_price_unknown)
        view.findViewById<TextView>(R.id.text).text = getString(R.string.purchase_text, title, price)
        view.findViewById<View>(R.id.buy).setOnClickListener {
            // If the billing utility is absent, the tap does nothing.
            BillingUtils.getInstance()?.purchase(activity, "sundhedsfagligpayment", object : BillingUtils.PurchaseListener {
                override fun purchased() {
                    listener.onPurchase()
                    listener.onArticlePickedFromPurchase(id, title)
                }
            })
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener { listener.onPurchaseCancel() }
    }

    companion object {
        fun getBundle(id: String?, title: String) = idAndTitle(id, title)
    }
}
