/*
 * Registers the device with an Azure Notification Hub using the FCM token from a finished token
 * task, and keeps the registration id and token in PersistenceManager. It is a function object, so
 * its holder calls invoke once the task completes. The stored id and token decide whether a new
 * hub registration is made.
 */
package com.rendavan.praktiske

import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.rendavan.praktiske.database.PersistenceManager
import com.microsoft.windowsazure.messaging.NotificationHub

internal class NotificationHubRegistration(private val encyclopediaAppContext: EncyclopediaAppContext, private val task: Task<*>) : () -> Unit {

    override fun invoke() {
        try {
            // Get new FCM registration token
            var token = (task.result!! as InstanceIdResult).token
            Log.d("EncyclopediaAppContext", "Received new registration token: $token")

            // Falls back to the last stored token when the result carries none.
            if (token == null) {
                token = PersistenceManager.getInstance().fcmToken
            }

            val hub = NotificationHub("<NOTIFICATION_HUB_NAME>",
                    "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>",
                    encyclopediaAppContext.applicationContext)

            Log.d("EncyclopediaAppContext", "FCM Registration Token: $token")

            // Update registration with Notification Hub if necessary
            var regID = ""
            // A new registration is made under the tag "all" when no id is stored or the stored
            // token differs. Both paths then overwrite the stored id and token, so a later run
            // with the same token only logs.
            if (PersistenceManager.getInstance().registrationId == null) {
                Log.d("EncyclopediaAppContext", "Attempting a new registration with NH using FCM token : $token")
                regID = hub.register(token, "all").registrationId
                Log.d("EncyclopediaAppContext", "New NH Registration Successfully - RegId : " + regID)

                PersistenceManager.getInstance().storeRegistrationId(regID)
                PersistenceManager.getInstance().storeFCMToken(token)
            } else if (PersistenceManager.getInstance().fcmToken != token) {
                Log.d("EncyclopediaAppContext", "NH Registration refreshing with token : $token")
                regID = hub.register(token, "all").registrationId
                Log.d("EncyclopediaAppContext", "New NH Registration Successfully - RegId : " + regID)

                PersistenceManager.getInstance().storeRegistrationId(regID)
                PersistenceManager.getInstance().storeFCMToken(token)
            } else {
                Log.d("EncyclopediaAppContext", "FCM Registration success: Previously Registered Successfully - RegId : ${PersistenceManager.getInstance().registrationId}")
            }
        } catch (e: Exception) {
            // A failing register call throws before the store calls, so the stored values stay and
            // the next invoke tries again.
            Log.e("EncyclopediaAppContext", "Failed to complete registration", e)
        }

    }
}
