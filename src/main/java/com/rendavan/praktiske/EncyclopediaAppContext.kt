package com.rendavan.praktiske

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.BillingServiceBroker
import com.rendavan.praktiske.presentation.BillingUtils

/**
 * The Application: sets up storage, billing and push registration before any screen runs.
 */
class EncyclopediaAppContext : Application() {

    override fun onCreate() {
        super.onCreate()
        // Storage comes first: screens read PersistenceManager.getInstance(), which stays null
        // until init runs.
        PersistenceManager.init(this)

        BillingUtils.getInstance()?.init(this)
        BillingUtils.getInstance()?.initialiseBilling(this)
        // Its connection answer goes to the registered listener, so a listener must be registered
        // by the time that answer comes.
        BillingServiceBroker.getInstance().init(this)

        // The registration makes a blocking network call, so it runs on a thread of its own.
        FirebaseApp.initializeApp(this)
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            Thread(NotificationHubRegistration(this, task)).start()
        }
    }
}
