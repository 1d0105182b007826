/*
 * Checks that NotificationHubRegistration registers a token with the hub under the tag "all" and
 * stores the registration id and token in PersistenceManager. It also checks that a registration
 * happens again only when the token changes. NotificationHub.REGISTRATIONS is read as a growing
 * record, so the tests compare its size before and after each call.
 */
package com.rendavan.praktiske

import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.InstanceIdResult
import com.microsoft.windowsazure.messaging.NotificationHub
import com.rendavan.praktiske.database.PersistenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationHubRegistrationTest {

    private val persistence get() = PersistenceManager.getInstance()

    /** Runs the registration on a completed instance-id task, as the Application hands it on. */
    private fun register(token: String) {
        // The task carries a fixed instance id, so only the token differs between calls.
        val result = object : InstanceIdResult {
            override fun getId() = "instance"
            override fun getToken() = token
        }
        // Tasks.forResult gives an already completed task. The registration object is built and
        // invoked at once.
        NotificationHubRegistration(RuntimeEnvironment.getApplication() as EncyclopediaAppContext, Tasks.forResult(result))()
    }

    @Test
    fun aTokenIsRegisteredWithTheHubAndStored() {
        register("token-1")
        val registration = NotificationHub.REGISTRATIONS.last()
        assertEquals("token-1", registration.token)
        assertEquals(listOf("all"), registration.tags)
        assertEquals(registration.registrationId, persistence.registrationId)
        assertEquals("token-1", persistence.fcmToken)
    }

    @Test
    fun anUnchangedTokenRegistersNothingAndANewOneRegistersAgain() {
        register("token-1")
        val first = persistence.registrationId
        val count = NotificationHub.REGISTRATIONS.size
        register("token-1")
        // The token matches the stored one, so no new registration is made and the stored id
        // stays.
        assertEquals(count, NotificationHub.REGISTRATIONS.size)
        assertEquals(first, persistence.registrationId)

        register("token-2")
        assertEquals(count + 1, NotificationHub.REGISTRATIONS.size)
        assertNotEquals(first, persistence.registrationId)
        assertEquals("token-2", persistence.fcmToken)
    }
}
