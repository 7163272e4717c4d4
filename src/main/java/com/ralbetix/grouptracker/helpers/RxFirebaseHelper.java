package com.ralbetix.grouptracker.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

/**
 * Add rx functionality to Firebase services.
 */
public final class RxFirebaseHelper {

    /**
     * The wait before a failed listener is added again.
     */
    private static final long RETRY_DELAY_SECONDS = 5;

    /**
     * For retryWhen: resubscribes a few seconds after each error, without limit.
     */
    @NonNull
    public static Function<Flowable<Throwable>, Publisher<?>> retryAfterDelay() {
        return errors -> errors.delay(RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Wraps a Play services Task as a Single, with any failure wrapped in a RuntimeException that
     * names the task. Use maybeFrom for tasks that can succeed with a null result, because RxJava
     * 2 rejects null in onSuccess.
     */
    @NonNull
    public static <T> Single<T> singleFrom(@NonNull Task<T> task) {
        return Single.create(emitter -> {
            task.addOnSuccessListener(emitter::onSuccess);
            // tryOnError drops a failure that arrives after the subscriber has disposed instead of
            // routing it to the global RxJava error handler.
            task.addOnFailureListener(error
                    -> emitter.tryOnError(new RuntimeException("Task failed: " + task, error)));
        });
    }

    /**
     * A null task result completes the Maybe empty instead of failing it.
     */
    @NonNull
    public static <T> Maybe<T> maybeFrom(@NonNull Task<T> task) {
        return Maybe.create(emitter -> {
            task.addOnSuccessListener(response -> {
                if (response == null) {
                    emitter.onComplete();
                } else {
                    emitter.onSuccess(response);
                }
            });

            task.addOnFailureListener(error
                    -> emitter.tryOnError(new RuntimeException("Task failed: " + task, error)));
        });
    }

    /**
     * Only success or failure matters here; the task's result value is discarded.
     */
    @NonNull
    public static Completable completableFrom(@NonNull Task<?> task) {
        return Completable.create(emitter -> {
            task.addOnSuccessListener(response -> emitter.onComplete());
            task.addOnFailureListener(error
                    -> emitter.tryOnError(new RuntimeException("Task failed: " + task, error)));
        });
    }

    /**
     * Fetches the {@link DocumentSnapshot} and completes immediately if there is no such
     * document.
     * @param document the document reference
     * @return Maybe
     */
    @NonNull
    public static Maybe<DocumentSnapshot> fetchDocument(@NonNull DocumentReference document) {
        return Maybe.create(emitter -> {
            document.get()
                    .addOnSuccessListener(snapshot -> emitIfExists(emitter, snapshot))
                    .addOnFailureListener(error -> emitter.tryOnError(
                            new RuntimeException("Failed to fetch document: " + document, error)));
        });
    }

    /**
     * A snapshot of a missing document completes the Maybe empty, so subscribers only ever see
     * existing documents.
     */
    private static void emitIfExists(@NonNull MaybeEmitter<DocumentSnapshot> emitter,
                                     @Nullable DocumentSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists()) {
            emitter.onComplete();
        } else {
            emitter.onSuccess(snapshot);
        }
    }

    /**
     * Races a cache-only read against fetchDocument, and the first source to signal wins. The
     * cache branch never signals an error, so when the cache cannot answer, only fetchDocument
     * decides the outcome. A document the cache holds as missing completes empty, as in
     * fetchDocument.
     */
    @NonNull
    public static Maybe<DocumentSnapshot> fetchDocumentWithCache(
            @NonNull DocumentReference document) {
        return Maybe.<DocumentSnapshot>create(emitter ->
                document.get(Source.CACHE)
                        .addOnSuccessListener(snapshot -> emitIfExists(emitter, snapshot)))
                .ambWith(fetchDocument(document));
    }

    /**
     * Fetches the {@link DocumentSnapshot} on each change as long as the document exists.
     * @param document the document reference
     * @return Flowable subscribed to document changes
     */
    @NonNull
    public static Flowable<DocumentSnapshot> listenDocument(@NonNull DocumentReference document) {
        // Listener errors are logged and the listener is re-added without limit, a few seconds
        // after each error. Leading "missing" snapshots are skipped. The stream completes the first
        // time the document is missing after it has existed, for example when it is deleted.
        return listenOptionalDocument(document)
                .doOnError(Crashlytics::logException)
                .retryWhen(retryAfterDelay())
                .skipWhile(optionalSnapshot -> !optionalSnapshot.isPresent())
                .takeWhile(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Fetches the {@link DocumentSnapshot} on each change.
     * @param document the document reference.
     * @return Flowable subscribed to document changes
     */
    @NonNull
    public static Flowable<Optional<DocumentSnapshot>> listenOptionalDocument(
            @NonNull DocumentReference document) {
        // A listener error ends the stream. LATEST keeps only the newest snapshot when the
        // subscriber falls behind.
        return Flowable.create(emitter -> {
            ListenerRegistration registration = document
                    .addSnapshotListener((documentSnapshot, exception) -> {
                        if (exception != null) {
                            emitter.onError(new RuntimeException(
                                    "Failed to listen document: " + document.getPath(),
                                    exception));
                        } else if (documentSnapshot == null || !documentSnapshot.exists()) {
                            emitter.onNext(Optional.absent());
                        } else {
                            emitter.onNext(Optional.of(documentSnapshot));
                        }
                    });
            // Removes the Firestore listener on dispose; without it the listener would outlive the
            // subscription.
            emitter.setCancellable(registration::remove);
        }, BackpressureStrategy.LATEST);
    }

    @NonNull
    public static Flowable<QuerySnapshot> listenQuery(@NonNull CollectionReference collection) {
        // Emits every collection snapshot. Errors end the stream, and dispose removes the
        // listener.
        return Flowable.create(emitter -> {
            ListenerRegistration registration = collection
                    .addSnapshotListener((querySnapshot, exception) -> {
                        if (exception != null) {
                            emitter.onError(new RuntimeException(
                                    "Failed to listen collection: " + collection.getPath(), exception));
                        } else {
                            emitter.onNext(querySnapshot);
                        }
                    });
            emitter.setCancellable(registration::remove);
        }, BackpressureStrategy.LATEST);
    }

    /**
     * Skips the first snapshot if it came from cache.
     * @return the transformer
     */
    @NonNull
    public static FlowableTransformer<DocumentSnapshot, DocumentSnapshot> skipFirstCached() {
        Predicate<DocumentSnapshot> fromCachePredicate
                = documentSnapshot -> documentSnapshot.getMetadata().isFromCache();

        // Drops at most one leading cached snapshot. For cache, cache, server, the second cached
        // snapshot is emitted. Each subscription gets its own counter.
        return flowable -> Flowable.defer(() -> flowable.skipWhile(new Predicate<DocumentSnapshot>() {

            int skippedCount = 0;

            @Override
            public boolean test(DocumentSnapshot snapshot) throws Exception {
                if (!fromCachePredicate.test(snapshot) || skippedCount >= 1) {
                    return false;
                }
                skippedCount++;
                return true;
            }
        }));
    }

    private RxFirebaseHelper() {
    }

}
