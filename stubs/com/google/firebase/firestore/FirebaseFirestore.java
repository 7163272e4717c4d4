/*
 * Stand-in for Firebase Cloud Firestore's FirebaseFirestore, which can't be had here: an in-memory
 * document store for the process, which plays both this client's cache and the server. There is
 * one instance per FirebaseApp (a new application, as Robolectric makes for each test, gets a new,
 * empty store). All access is synchronized, so other threads (such as the groups backend stand-in)
 * may read and write it too. Writes commit at once; Tasks come from play-services-tasks, already
 * complete, and snapshot listeners are called on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private final FirebaseApp iApp;
    private final Object iLock = new Object();
    /**
     * Documents by full path, such as groups/g1/members/u1.
     */
    private final TreeMap<String, Map<String, Object>> iDocuments = new TreeMap<>();
    private final List<Registration> iRegistrations = new ArrayList<>();
    private final Handler iMainHandler = new Handler(Looper.getMainLooper());
    private boolean iStarted;

    private FirebaseFirestore(@NonNull FirebaseApp app) {
        iApp = app;
    }

    @NonNull
    public static FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (FirebaseFirestore.class) {
            if (sInstance == null || sInstance.iApp != app) {
                sInstance = new FirebaseFirestore(app);
            }
            return sInstance;
        }
    }

    /**
     * Throws IllegalStateException once collection() or runTransaction() has been called.
     */
    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
        synchronized (iLock) {
            if (iStarted) {
                throw new IllegalStateException("FirebaseFirestore has already been started and its "
                        + "settings can no longer be changed. You can only call setFirestoreSettings() "
                        + "before calling any other methods on a FirebaseFirestore object.");
            }
        }
    }

    /**
     * collectionPath is slash-separated with an odd number of segments, such as groups/g1/members.
     */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        synchronized (iLock) {
            iStarted = true;
        }
        return new CollectionReference(this, DocumentData.childPath(null, collectionPath, false));
    }

    /**
     * Runs the function at once on the calling thread, under the store's lock, then commits its
     * writes all or nothing. The returned Task is already complete: with the function's result
     * (null is fine), or with the exception the function threw or the commit failed with (an update
     * of a missing document fails with NOT_FOUND and writes nothing).
     */
    @NonNull
    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> updateFunction) {
        TaskCompletionSource<TResult> completion = new TaskCompletionSource<>();
        TResult result = null;
        Exception failure = null;
        synchronized (iLock) {
            iStarted = true;
            Transaction transaction = new Transaction(this);
            try {
                result = updateFunction.apply(transaction);
                transaction.commit();
            } catch (Exception e) {
                failure = e;
            }
        }
        if (failure != null) {
            completion.setException(failure);
        } else {
            completion.setResult(result);
        }
        return completion.getTask();
    }

    @NonNull
    DocumentSnapshot getSnapshot(@NonNull String path, boolean fromCache) {
        synchronized (iLock) {
            return new DocumentSnapshot(DocumentData.lastSegment(path), iDocuments.get(path), fromCache);
        }
    }

    /**
     * Commits a single write and returns the already complete Task of its outcome.
     */
    @NonNull
    Task<Void> write(@NonNull Write write) {
        TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        try {
            commit(Collections.singletonList(write));
            completion.setResult(null);
        } catch (FirebaseFirestoreException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }

    /**
     * Applies the writes in order, all or nothing, with one commit time for every
     * serverTimestamp(), then notifies the listeners of the documents that changed and of their
     * collections.
     */
    void commit(@NonNull List<Write> writes) throws FirebaseFirestoreException {
        synchronized (iLock) {
            Timestamp now = new Timestamp(new Date());
            Map<String, Map<String, Object>> results = new LinkedHashMap<>();
            for (Write write : writes) {
                String path = write.getPath();
                Map<String, Object> current = results.containsKey(path) ? results.get(path) : iDocuments.get(path);
                results.put(path, write.apply(current, now));
            }
            List<String> changedPaths = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : results.entrySet()) {
                if (!Objects.equals(iDocuments.get(entry.getKey()), entry.getValue())) {
                    changedPaths.add(entry.getKey());
                    if (entry.getValue() == null) {
                        iDocuments.remove(entry.getKey());
                    } else {
                        iDocuments.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            for (Registration registration : new ArrayList<>(iRegistrations)) {
                for (String path : changedPaths) {
                    if (registration.isAffectedBy(path)) {
                        registration.dispatch();
                        break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    ListenerRegistration addSnapshotListener(@NonNull String path, boolean collection,
                                             @NonNull EventListener<?> listener) {
        synchronized (iLock) {
            Registration registration = new Registration(path, collection, (EventListener<Object>) listener);
            iRegistrations.add(registration);
            registration.dispatch();
            return registration;
        }
    }

    @NonNull
    private QuerySnapshot getQuerySnapshot(@NonNull String collectionPath) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry
                : iDocuments.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            String id = entry.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) {
                documents.add(new DocumentSnapshot(id, entry.getValue(), false));
            }
        }
        return new QuerySnapshot(documents);
    }

    private final class Registration implements ListenerRegistration {

        private final String iPath;
        private final boolean iCollection;
        private final EventListener<Object> iListener;
        private volatile boolean iRemoved;

        Registration(@NonNull String path, boolean collection, @NonNull EventListener<Object> listener) {
            iPath = path;
            iCollection = collection;
            iListener = listener;
        }

        boolean isAffectedBy(@NonNull String documentPath) {
            return iPath.equals(iCollection ? DocumentData.parentPath(documentPath) : documentPath);
        }

        /**
         * Takes the snapshot now (the caller holds the lock) and delivers it on the main thread.
         */
        void dispatch() {
            final Object snapshot = iCollection ? getQuerySnapshot(iPath) : getSnapshot(iPath, false);
            iMainHandler.post(() -> {
                if (!iRemoved) {
                    iListener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            iRemoved = true;
            synchronized (iLock) {
                iRegistrations.remove(this);
            }
        }
    }
}
