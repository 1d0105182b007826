/*
 * STAND-IN for the Azure Notification Hubs client, which no registry here serves. It does the
 * hub's work on this machine: it keeps every registration it made, with its token and tags,
 * each under an id of its own, and calls no network.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NotificationHub {
    public static final List<Registration> REGISTRATIONS = Collections.synchronizedList(new ArrayList<>());

    private final String mHubName;

    public NotificationHub(String hubName, String connectionString, Context context) {
        mHubName = hubName;
    }

    /**
     * Unlike the real client, registers locally with no network call and never throws.
     */
    public Registration register(String token, String... tags) {
        Registration registration = new Registration(mHubName + "/" + UUID.randomUUID(), token, Arrays.asList(tags));
        REGISTRATIONS.add(registration);
        return registration;
    }

    /** A device's registration: its id, its token and its tags. */
    public static class Registration {
        private final String registrationId;
        public final String token;
        public final List<String> tags;

        Registration(String registrationId, String token, List<String> tags) {
            this.registrationId = registrationId;
            this.token = token;
            this.tags = tags;
        }

        public String getRegistrationId() {
            return registrationId;
        }
    }
}
