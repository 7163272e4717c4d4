/*
 * Stand-in for Firebase Cloud Firestore's Source, which can't be had here: where a document read
 * is served from. The stand-in's in-process store is both this client's cache and the server, so
 * CACHE differs only in failing for a missing document.
 */
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
