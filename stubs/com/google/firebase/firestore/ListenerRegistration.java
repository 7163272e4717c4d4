/*
 * Stand-in for Firebase Cloud Firestore's ListenerRegistration, which can't be had here: the handle
 * of a snapshot listener. After remove() the listener is not called again, not even for events
 * that were already on their way.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
