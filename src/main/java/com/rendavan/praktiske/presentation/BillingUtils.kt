/*
 * Keeps the app's paywall state. It counts article views, decides when a purchase is needed, and
 * turns Play billing callbacks into a stored purchased flag, a stored price and toasts. The shared
 * instance is expected to get init with a context and then initialiseBilling, which registers a
 * BillingServiceBroker listener. Once billing is ready, that listener requests prices, copies
 * owned SKUs and checks for an earlier install. Every path that marks a purchase goes through
 * updatePurchaseOnId, which notifies the listener set by purchase.
 */
package com.rendavan.praktiske.presentation

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.rendavan.praktiske.BuildConfig
import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.BillingServiceBroker

import java.util.Date

class BillingUtils {

    /**
     * Fired from updatePurchaseOnId whenever any path marks the app purchased, not only for the
     * SKU passed to purchase.
     */
    interface PurchaseListener {
        fun purchased()
    }

    private var mListener: PurchaseListener? = null
    /**
     * Set only by init. handleBillingEvents throws NullPointerException while it is null, so init
     * must run before billing errors arrive.
     */
    private var mContext:Context? = null

    /**
     * Lower-cased SKU from the latest purchase call. It is read only when Play reports the item as
     * already owned.
     */
    private var mCurrentSkuBeingPurchased: String? = null

    fun init(ctx:Context?) {
        mContext = ctx
    }

    /**
     * Returns true only when nothing is purchased and the stored view count has reached the
     * build-time limit. With a limit of 5, a count of 4 gives false and 5 gives true.
     */
    fun mustPurchaseToContinue():Boolean {
        val isPurchased = isPurchased()

        if (isPurchased) {
            return false
        } else {
            val numViews = PersistenceManager.getInstance().articleViews

            if (numViews < MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE) {
                return false
            } else {
                return true
            }
        }
    }

    fun incrementArticleViews() {
        PersistenceManager.getInstance().incArticleViews()
    }

    /**
     * The SKU is not consulted, so any id, including null, sets the single purchased flag and then
     * notifies the current listener.
     */
    fun updatePurchaseOnId(skuId:String?) {
        // TODO. Sl√• op i sharedpreferences hvis skuId er det samme
        PersistenceManager.getInstance().setPurchased()

        if (mListener!=null) {
            mListener?.purchased()
        }
    }

    /**
     * Only one price is kept, so with several SKUs each call overwrites the one before.
     */
    fun updatePriceOnId(skuId: String?, price:String) {
        // TODO. Update price for specific sku ID
        PersistenceManager.getInstance().setPurchasePrice(price)
    }

    fun getPrice():String? {
        return PersistenceManager.getInstance().purchasePrice
    }

    fun isPurchased() : Boolean {
        return PersistenceManager.getInstance().isPurchased
    }

    /**
     * The query is asynchronous. Its results come back through availableSkus on the listener
     * registered in initialiseBilling, not as a return value.
     */
    private fun updatePricesFromGoogle() {
        val ids: MutableList<String> = ArrayList()
        ids.add("sundhedsfagligpayment")
        val billingServiceBroker = BillingServiceBroker.getInstance()
        billingServiceBroker?.queryDetails(ids)
    }

    /**
     * A null broker or list changes nothing. Each owned SKU calls updatePurchaseOnId, so the
     * purchase listener can fire once per SKU.
     */
    private fun updatePurchasesFromGoogle() {
        // NOTE. Marks every sku already purchased on the Play Store as purchased here.
        val billingServiceBroker = BillingServiceBroker.getInstance()
        val skus = billingServiceBroker?.purchasedSkus

        if (skus != null) {
            for (skuId in skus) {
                updatePurchaseOnId(skuId)
            }
        }
    }

    /**
     * The context passed here is used only for the old-installation check. Error toasts use the
     * context from init.
     */
    fun initialiseBilling(context: Context) {
        val billingServiceBroker = BillingServiceBroker.getInstance()
        billingServiceBroker?.registerListener(object : BillingServiceBroker.BillingListener {
            // The price query is sent first, then owned purchases are copied, and the
            // old-installation check can set the purchased flag as well.
            override fun billingSystemReady() {
                updatePricesFromGoogle()
                updatePurchasesFromGoogle()

                checkOldInstallations(context)
            }

            override fun availableSkus(skuDetailsList: List<SkuDetails>?) {
                // A null list leaves the stored price unchanged.
                if (skuDetailsList == null) {
                    Log.d("BILLINGBILLING", "DETAILS are pretty empty")
                } else {
                    for (skuDetail in skuDetailsList) {
                        updatePriceOnId(skuDetail.sku, skuDetail.price)
                    }
                }
            }

            override fun error(errorCode: Int) {
                // Codes not listed here fall through with no toast and no state change.
                when (errorCode) {
                    BillingClient.BillingResponse.ITEM_NOT_OWNED -> {handleBillingEvents(EVENT_ITEM_NOT_OWNED, mContext)}
                    // Play says the item is already owned, so the SKU from the latest purchase
                    // call is marked purchased before the toast.
                    BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                        updatePurchaseOnId(mCurrentSkuBeingPurchased)
                        handleBillingEvents(EVENT_ITEM_ALREADY_OWNED, mContext)}
                    BillingClient.BillingResponse.ERROR -> {handleBillingEvents(EVENT_ERROR, mContext)}
                    BillingClient.BillingResponse.ITEM_UNAVAILABLE -> {handleBillingEvents(EVENT_ITEM_UNAVAILABLE, mContext)}
                    BillingClient.BillingResponse.DEVELOPER_ERROR -> {handleBillingEvents(EVENT_DEVELOPER_ERROR, mContext)}
                    BillingClient.BillingResponse.BILLING_UNAVAILABLE -> {handleBillingEvents(EVENT_BILLING_UNAVAILABLE, mContext)}
                    BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> {handleBillingEvents(EVENT_SERVICE_UNAVAILABLE, mContext)}
                    BillingClient.BillingResponse.USER_CANCELED -> {handleBillingEvents(EVENT_USER_CANCELED, mContext)}
                    BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                        handleBillingEvents(EVENT_SERVICE_DISCONNECTED, mContext)
                    }
                    BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> {handleBillingEvents(EVENT_FEATURE_NOT_SUPPORTED, mContext)}
                }
            }

            // A null purchase still sets the purchased flag, since updatePurchaseOnId ignores the
            // id.
            override fun itemPurchased(purchase: Purchase?) {
                updatePurchaseOnId(purchase?.sku)
            }

        })
    }

    /**
     * Grants the purchase when the package named below was first installed before a fixed cutoff
     * instant. If that package is absent, getPackageInfo throws NameNotFoundException, which is
     * printed, and nothing is granted.
     */
    private fun checkOldInstallations(context:Context) {
        try {
            val firstInstallTime = context.packageManager.getPackageInfo("com.rendavan.sundhedsfaglig", 0).firstInstallTime
            val date = Date(firstInstallTime)
            val date1 = Date("Tue Dec 18 12:57:48 GMT+01:00 2018")
            Log.d("BILLINGBILLING FIRST: ", date.toString() + "<" + date1.toString() + "=" + date.before(date1))
            // Date.before is strict, so an install at exactly the cutoff does not qualify.
            if (date.before(date1)) {
                updatePurchaseOnId("sundhedsfagligpayment")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces any earlier listener. The id is lower-cased before it is stored and passed to the
     * broker, so "ABC" is requested as "abc".
     */
    fun purchase(activity: Activity?, id:String, listener: PurchaseListener?) {
        mListener = listener

        mCurrentSkuBeingPurchased = id.toLowerCase()
        val billingServiceBroker = BillingServiceBroker.getInstance()
        billingServiceBroker?.purchaseProduct(activity, mCurrentSkuBeingPurchased)
    }

    companion object {
        const val EVENT_FEATURE_NOT_SUPPORTED = 11
        const val EVENT_SERVICE_DISCONNECTED = 12
        const val EVENT_USER_CANCELED = 13
        const val EVENT_SERVICE_UNAVAILABLE = 14
        const val EVENT_BILLING_UNAVAILABLE = 15
        const val EVENT_ITEM_UNAVAILABLE = 16
        const val EVENT_DEVELOPER_ERROR = 17
        const val EVENT_ERROR = 18
        const val EVENT_ITEM_ALREADY_OWNED = 19
        const val EVENT_ITEM_NOT_OWNED = 20

        /**
         * Created on the first getInstance call and returned unchanged on later calls.
         */
        private var sharedInstance: BillingUtils? = null
        private val MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE = BuildConfig.MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE

        fun getInstance(): BillingUtils? {
            if (sharedInstance == null) {
                sharedInstance = BillingUtils()
            }
            return sharedInstance
        }


        /**
         * Shows one long toast for each of the ten EVENT_ codes and returns true. Any other value
         * returns false without touching ctx. A known event with a null ctx throws
         * NullPointerException before any toast.
         */
        fun handleBillingEvents(event: Int, ctx:Context?):Boolean {
            when (event) {
                EVENT_FEATURE_NOT_SUPPORTED -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_feature_not_supported), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_SERVICE_DISCONNECTED -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_service_disconnected), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_USER_CANCELED -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_user_canceled), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_SERVICE_UNAVAILABLE -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_service_unavailable), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_BILLING_UNAVAILABLE -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_billing_unavailable), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_ITEM_UNAVAILABLE -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_unavailable), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_DEVELOPER_ERROR -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_developer_error), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_ERROR -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_error), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_ITEM_ALREADY_OWNED -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_already_owned), Toast.LENGTH_LONG).show()
                    return true
                }
                EVENT_ITEM_NOT_OWNED -> {
                    if (ctx==null) throw NullPointerException()
                    Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_not_owned), Toast.LENGTH_LONG).show()
                    return true
                }
            }

            return false
        }
    }
}
