/*
 * Connects the signed-in Firebase user to Firestore documents under users and groups and to a
 * Retrofit group service. Reads are RxJava streams built with RxFirebaseHelper; most start from
 * the current user's document and switch to group-scoped listeners whenever its groupUid changes.
 * Writes either update the user or group document directly or run in transactions that first read
 * the user's groupUid and write that same value back. Create, join and leave calls send the
 * Firebase ID token as a bearer header. iLocationRequestTrigger is shared by
 * saveLocationRequestForMembers and getCurrentGroupPendingRequests, so sending a request restarts
 * the two-minute polling of pending requests.
 */
package com.ralbetix.grouptracker.logic.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.ralbetix.grouptracker.BuildConfig;
import com.ralbetix.grouptracker.helpers.RxFirebaseHelper;
import com.ralbetix.grouptracker.logic.data.models.Group;
import com.ralbetix.grouptracker.logic.data.models.User;
import com.ralbetix.grouptracker.logic.data.models.UserLocation;
import com.ralbetix.grouptracker.logic.network.GroupsService;
import com.readystatesoftware.chuck.ChuckInterceptor;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

import timber.log.Timber;

import static android.util.Pair.create;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;
import static io.reactivex.Flowable.combineLatest;
import static java.util.concurrent.TimeUnit.MINUTES;

public final class UsersService {

  /**
   * Wrapped in a ContextWrapper and used only by the Chuck interceptor in createHttpClient.
   */
  private final Context iContext;
  private final FirebaseFirestore iStore;
  private final FirebaseAuth iAuth;
  /**
   * The default value makes the first subscriber of intervalOfPeriodicLocationRequests start
   * ticking at once; each later onNext restarts the interval.
   */
  private final Subject<Object> iLocationRequestTrigger = BehaviorSubject.createDefault(Object.class);
  /**
   * Period between pending-request refreshes: 2 minutes.
   */
  private static final Pair<Long, TimeUnit> LOCATION_REQUEST_TRIGGER_INTERVAL = create(2L, MINUTES);

  public UsersService(@NonNull Context context, @NonNull FirebaseFirestore store, @NonNull FirebaseAuth auth) {
    iContext = new ContextWrapper(context);
    iStore = store;
    iAuth = auth;
  }

  @NonNull
  public Flowable<User> getCurrentUser(boolean forceNetwork) {
    if(iAuth.getCurrentUser() == null) {
      return Flowable.error(new IllegalStateException("User is not signed in"));
    }
    return getUserFromFirestore(iAuth.getCurrentUser().getUid(), forceNetwork);
  }

  @NonNull
  public Maybe<Group> getCurrentJoinedGroupIfAny(boolean forceNetwork) {
    if(iAuth.getCurrentUser() == null) {
      return Maybe.error(new IllegalStateException("User is not signed in"));
    }
    return getUserFromFirestore(iAuth.getCurrentUser().getUid(), forceNetwork)
      .take(1)
      .takeWhile(user -> ! isNullOrEmpty(user.getGroupUid()))
      .map(User::getGroupUid)
      .singleElement()
      .flatMap(groupUid -> getGroupFromFirestore(groupUid, forceNetwork));
  }

  @NonNull
  public Flowable<Group> getCurrentJoinedGroup(boolean listen) {
    if(iAuth.getCurrentUser() == null) {
      return Flowable.error(new IllegalStateException("User is not signed in"));
    }
    return getUserFromFirestore(iAuth.getCurrentUser().getUid(), listen)
      .map(user -> nullToEmpty(user.getGroupUid()))
      .distinctUntilChanged()
      .skipWhile(groupUid -> isNullOrEmpty(groupUid))
      .takeWhile(groupUid -> ! isNullOrEmpty(groupUid))
      .switchMapMaybe(groupUid -> getGroupFromFirestore(groupUid, listen));
  }

  /**
   * checkArgument throws IllegalArgumentException when nobody is signed in. The returned Task is
   * ignored, so failures are not reported. A Firestore update fails if the user document does not
   * exist.
   */
  public void setUserGroup(String groupUid) {
    checkArgument(iAuth.getCurrentUser() != null);
    Map<String, Object> map = Maps.newHashMap();
    map.put("groupUid", groupUid);
    iStore.collection("users")
      .document(iAuth.getCurrentUser().getUid())
      .update(map);
  }

  /**
   * A null groupUid gives a stream that never emits or terminates. Without listen, fetch errors
   * are swallowed and the fetched snapshot is followed by the listener passed through
   * skipFirstCached.
   */
  public Flowable<Group> getGroupUpdates(@Nullable String groupUid, boolean listen) {
    if(groupUid == null) {
      return Flowable.never();
    }
    final DocumentReference reference = iStore.collection("groups")
      .document(groupUid);
    final Flowable<DocumentSnapshot> source;
    if(listen) {
      source = RxFirebaseHelper.listenDocument(reference);
    }
    else {
      final Maybe<DocumentSnapshot> cacheSource = RxFirebaseHelper.fetchDocument(reference);
      final Flowable<DocumentSnapshot> flowable = RxFirebaseHelper.listenDocument(reference).compose(RxFirebaseHelper.skipFirstCached());
      source = cacheSource.onErrorComplete().toFlowable().concatWith(flowable);
    }
    return source
      .map(Group.FirestoreMapper::map);
  }

  /**
   * A null display name deletes the field instead of storing null. The avatar id is written as is,
   * and the update is not awaited.
   */
  public void saveCurrentUserName(@NonNull User user) {
    checkArgument(iAuth.getCurrentUser() != null);
    Map<String, Object> map = Maps.newHashMap();
    if (user.getDisplayName() != null) {
      map.put("displayName", user.getDisplayName());
    } else {
      map.put("displayName", FieldValue.delete());
    }
    map.put("predefinedAvatarId", user.getPredefinedAvatarId());
    iStore.collection("users")
      .document(iAuth.getCurrentUser().getUid())
      .update(map);
  }

  /**
   * Does nothing when nobody is signed in. Inside the transaction the stored list is copied into a
   * HashSet, so a token that is already present leaves the contents unchanged. The rewritten list
   * may be in a different order. Failures are only logged.
   */
  public void saveNotificationToken(@NonNull String token) {
    if(iAuth.getCurrentUser() == null) {
      return;
    }
    DocumentReference reference = iStore.collection("users")
      .document(iAuth.getCurrentUser().getUid());
    iStore.runTransaction(transaction -> {
      DocumentSnapshot snapshot = transaction.get(reference);
      Collection<String> tokens = (Collection<String>) snapshot.get("notificationTokens");
      Collection<String> uniqueTokens;
      if(tokens == null) {
        uniqueTokens = Sets.newHashSet();
      }
      else {
        uniqueTokens = Sets.newHashSet(tokens);
      }
      uniqueTokens.add(token);
      transaction.update(reference, "notificationTokens", Lists.newArrayList(uniqueTokens));
      return null;
    })
    .addOnFailureListener(error -> Timber.e(error, "Failed to save notification token"));
  }

  /**
   * The trigger fires at call time, before subscription, so the pending-request polling restarts
   * even if the Completable is never subscribed. runTransaction also starts at call time.
   * Firestore transactions need every read before any write, so the first loop only reads each
   * member's request document and the second loop only writes.
   */
  public Completable saveLocationRequestForMembers(@NonNull Collection<User> users) {
    checkArgument(iAuth.getCurrentUser() != null);
    iLocationRequestTrigger.onNext(Object.class);
    String uid = iAuth.getCurrentUser().getUid();
    DocumentReference reference = iStore.collection("users")
      .document(uid);
    return RxFirebaseHelper.completableFrom(iStore.runTransaction(transaction -> {
      String groupUid = transaction.get(reference).getString("groupUid");
      // No group means no writes, and the transaction still succeeds.
      if(isNullOrEmpty(groupUid)) {
        return null;
      }
      DocumentReference groupReference = iStore.collection("groups")
        .document(groupUid);
      Set<String> requestedUids = Sets.newHashSet();
      for(User user : users) {
        String userUid = user.getUid();
        DocumentReference requestReference = groupReference.collection("requests")
          .document(userUid);
        DocumentSnapshot requestSnapshot = transaction.get(requestReference);
        if(requestSnapshot.exists()) {
          requestedUids.add(userUid);
        }
      }
      for(User user : users) {
        String userUid = user.getUid();
        DocumentReference requestReference = groupReference.collection("requests")
          .document(userUid);
        // An existing request only gets origins.<uid> updated, which keeps other requesters'
        // timestamps. A missing one is created holding just this origin. Example: uid "me",
        // members a (has request) and b: a gets origins.me updated; b becomes {origins: {me:
        // <server time>}}.
        if(requestedUids.contains(userUid)) {
          transaction.update(requestReference, FieldPath.of("origins", uid), FieldValue.serverTimestamp());
        }
        else {
          Map<String, FieldValue> value = Maps.newHashMapWithExpectedSize(1);
          value.put(uid, FieldValue.serverTimestamp());
          Map<String, Object> newDocument = Maps.newHashMapWithExpectedSize(1);
          newDocument.put("origins", value);
          transaction.set(requestReference, newDocument);
        }
      }
      transaction.update(reference, "groupUid", groupUid);
      return null;
    })
    .addOnFailureListener(error -> Timber.e(error, "Failed to save location request")))
    .doOnError(Crashlytics::logException);
  }

  @NonNull
  public Single<Response<GroupsService.CreateGroupResponse>> createGroupForCurrentUser() {
    if(iAuth.getCurrentUser() == null) {
      return Single.error(new IllegalStateException("User is not signed in"));
    }
    return RxFirebaseHelper.singleFrom(iAuth.getCurrentUser().getIdToken(false))
      .doOnError(Crashlytics::logException)
      .map(GetTokenResult::getToken)
      .flatMap(token -> createRetrofitService().createGroup("Bearer " + token).subscribeOn(Schedulers.io()));
  }

  @NonNull
  public Single<Response<GroupsService.JoinGroupResponse>> joinCurrentUserToGroup(@NonNull String groupCode) {
    if(iAuth.getCurrentUser() == null) {
      return Single.error(new IllegalStateException("User is not signed in"));
    }
    return RxFirebaseHelper.singleFrom(iAuth.getCurrentUser().getIdToken(false))
      .doOnError(Crashlytics::logException)
      .map(GetTokenResult::getToken)
      .flatMap(token -> createRetrofitService().joinGroup("Bearer " + token, groupCode.toUpperCase(Locale.ENGLISH)).subscribeOn(Schedulers.io()));
  }

  @NonNull
  public Single<Response<GroupsService.LeaveGroupResponse>> leaveCurrentUserGroup() {
    if(iAuth.getCurrentUser() == null) {
      return Single.error(new IllegalStateException("User is not signed in"));
    }
    return RxFirebaseHelper.singleFrom(iAuth.getCurrentUser().getIdToken(false))
      .doOnError(Crashlytics::logException)
      .map(GetTokenResult::getToken)
      .flatMap(token -> createRetrofitService().leaveGroup("Bearer " + token).subscribeOn(Schedulers.io()));
  }

  @NonNull
  public Flowable<List<User>> getCurrentGroupMembers() {
    if(iAuth.getCurrentUser() == null) {
      return Flowable.error(new IllegalStateException("User is not signed in"));
    }
    String uid = iAuth.getCurrentUser().getUid();
    return getUserFromFirestore(uid, false)
      .switchMap(user -> {
        if(isNullOrEmpty(user.getGroupUid())) {
          return Flowable.just(Collections.<String>emptyList());
        }
        return getGroupMembers(iStore, user.getGroupUid());
      })
      .map(uids -> Collections2.filter(uids, Predicates.not(uid::equals)))
      .switchMap(uids -> combineLatest(FluentIterable.from(uids)
        .transform(memberUid -> getOptionalUserFromFirestore(memberUid, true)
          .takeWhile(Optional::isPresent)
          .map(Optional::get))
        .toList(), users -> FluentIterable.from(users)
        .filter(User.class)
        .toList())
        .defaultIfEmpty(ImmutableList.of())
      );
  }

  /**
   * flatMapMaybe runs the fetches concurrently, so the list order can differ from groupUids.
   * Failed fetches are left out. The stream emits one list and completes; an empty input gives an
   * empty list.
   */
  public Flowable<ArrayList<Group>> getGroups(@NonNull List<String> groupUids) {
    return Flowable.fromIterable(groupUids)
      .flatMapMaybe(groupUid -> getGroupFromFirestore(groupUid, false))
      .collect(Lists::<Group>newArrayList, List::add)
      .toFlowable();
  }

  @NonNull
  public Flowable<Map<String, UserLocation>> getCurrentGroupLocations() {
    if(iAuth.getCurrentUser() == null) {
      return Flowable.error(new IllegalStateException("User is not signed in"));
    }
    return getUserFromFirestore(iAuth.getCurrentUser().getUid(), false)
      .switchMap(user -> {
        if (!Strings.isNullOrEmpty(user.getGroupUid())) {
          return getGroupLocations(iStore, user.getGroupUid());
        }
        return Flowable.just(Collections.<UserLocation>emptyList());
      })
      .map(locations -> Maps.uniqueIndex(locations, UserLocation::getUserUid));
  }

  @NonNull
  public Flowable<Map<String, Timestamp>> getCurrentGroupPendingRequests() {
    if(iAuth.getCurrentUser() == null) {
      return Flowable.error(new IllegalStateException("User is not signed in"));
    }
    String uid = iAuth.getCurrentUser().getUid();
    return intervalOfPeriodicLocationRequests()
      .switchMap(tick -> getUserFromFirestore(uid, true))
      .switchMap(user -> {
        if (! isNullOrEmpty(user.getGroupUid())) {
          return getGroupRequests(iStore, user.getGroupUid(), uid);
        }
        return Flowable.just(Collections.<String, Timestamp>emptyMap());
      })
      .distinctUntilChanged();
  }

  /**
   * The transaction returns false and writes nothing when the stored groupUid differs from the one
   * given. Otherwise it merges the location, deletes this user's location request and writes the
   * same groupUid back. The transaction starts at call time, not on subscribe.
   */
  public Completable saveLocation(@NonNull String groupUid,
                                  @NonNull Location location) {
    checkArgument(iAuth.getCurrentUser() != null);
    final String uid = iAuth.getCurrentUser().getUid();
    return RxFirebaseHelper.completableFrom(iStore.runTransaction(transaction -> {
      DocumentReference userRef = Firestore.getUserRef(iStore, uid);
      DocumentSnapshot userSnapshot = transaction.get(userRef);
      if (!groupUid.equals(userSnapshot.get("groupUid"))) {
        return false;
      }
      DocumentReference locRef = Firestore.getLocationRef(iStore, groupUid, uid);
      transaction.set(locRef, getValuesForLocation(location), SetOptions.merge());
      DocumentReference reqRef = Firestore.getLocationRequestsRef(iStore, groupUid, uid);
      transaction.delete(reqRef);
      transaction.update(userRef, "groupUid", groupUid);
      return true;
    }));
  }

  /**
   * No sign-in check; the update is not awaited and a failure is not reported.
   */
  public void saveGroupName(@NonNull String groupUid, @NonNull String name) {
    DocumentReference reference = Firestore.getGroupRef(iStore, groupUid);
    reference.update("name", name);
  }

  @NonNull
  private Map<String, Object> getValuesForLocation(@NonNull Location location) {
    Map<String, Object> map = Maps.newHashMap();
    final long time = location.getTime();
    final Date date = new Date(time);
    final Timestamp timestamp = new Timestamp(date);
    map.put("latitude", location.getLatitude());
    map.put("longitude", location.getLongitude());
    map.put("date", timestamp);
    map.put("stale", FieldValue.delete());
    return map;
  }

  /**
   * Leaves a no-group user untouched. update fails if the location document does not exist, and
   * then the whole transaction, including the request deletion, fails and is only logged.
   */
  public void markLocationAsStale() {
    checkArgument(iAuth.getCurrentUser() != null);
    final String uid = iAuth.getCurrentUser().getUid();
    iStore.runTransaction(transaction -> {
      DocumentReference userRef = Firestore.getUserRef(iStore, uid);
      DocumentSnapshot userSnapshot = transaction.get(userRef);
      String groupUid = (String) userSnapshot.get("groupUid");
      if (isNullOrEmpty(groupUid)) {
        return null;
      }
      DocumentReference locRef = Firestore.getLocationRef(iStore, groupUid, uid);
      transaction.update(locRef, "stale", FieldValue.serverTimestamp());
      DocumentReference reqRef = Firestore.getLocationRequestsRef(iStore, groupUid, uid);
      transaction.delete(reqRef);
      transaction.update(userRef, "groupUid", groupUid);
      return null;
    })
    .addOnFailureListener(error -> Timber.e(error, "Failed to save stale location"));
  }

  @NonNull
  private Flowable<Optional<User>> getOptionalUserFromFirestore(@NonNull String uid, boolean listen) {
    DocumentReference reference = iStore.collection("users")
      .document(uid);
    final Flowable<Optional<DocumentSnapshot>> source;
    if(listen) {
      source = RxFirebaseHelper.listenOptionalDocument(reference)
        .doOnError(Crashlytics::logException)
        .retryWhen(RxFirebaseHelper.retryAfterDelay());
    }
    else {
      final Maybe<DocumentSnapshot> cacheSource = RxFirebaseHelper.fetchDocument(reference).onErrorComplete();
      final Flowable<Optional<DocumentSnapshot>> flowable = RxFirebaseHelper.listenOptionalDocument(reference)
        .doOnError(Crashlytics::logException)
        .retryWhen(RxFirebaseHelper.retryAfterDelay());
      // A failed or empty fetch becomes Optional.absent() before the listener's values. The
      // listener is retried indefinitely, a few seconds after each logged error.
      source = cacheSource.map(Optional::of)
        .toSingle(Optional.absent())
        .toFlowable()
        .concatWith(flowable);
    }
    return source
      .map(optional -> optional.transform(User.FirestoreMapper::map));
  }

  @NonNull
  private Flowable<User> getUserFromFirestore(@NonNull String uid, boolean listen) {
    DocumentReference reference = iStore.collection("users")
      .document(uid);
    final Flowable<DocumentSnapshot> source;
    if(listen) {
      source = RxFirebaseHelper.listenDocument(reference);
    }
    else {
      final Maybe<DocumentSnapshot> cacheSource = RxFirebaseHelper.fetchDocument(reference);
      final Flowable<DocumentSnapshot> flowable = RxFirebaseHelper.listenDocument(reference).compose(RxFirebaseHelper.skipFirstCached());
      source = cacheSource.onErrorComplete().toFlowable().concatWith(flowable);
    }
    return source
      .map(User.FirestoreMapper::map);
  }

  @NonNull
  private Maybe<Group> getGroupFromFirestore(@NonNull String groupUid, boolean cache) {
    DocumentReference reference = iStore.collection("groups")
      .document(groupUid);
    Maybe<DocumentSnapshot> source;
    if(cache) {
      source = RxFirebaseHelper.fetchDocumentWithCache(reference);
    }
    else {
      source = RxFirebaseHelper.fetchDocument(reference);
    }
    return source
      .map(Group.FirestoreMapper::map)
      .onErrorComplete();
  }

  /**
   * Member uids are the document ids of the members subcollection; each query snapshot yields the
   * full current list.
   */
  @NonNull
  private static Flowable<Collection<String>> getGroupMembers(@NonNull FirebaseFirestore store,
                                                              @NonNull String groupUid) {
    // Listener errors are logged and the query is re-subscribed indefinitely, a few seconds after
    // each error, so these streams never end in an error.
    return RxFirebaseHelper.listenQuery(store.collection("groups").document(groupUid).collection("members"))
      .doOnError(Crashlytics::logException)
      .retryWhen(RxFirebaseHelper.retryAfterDelay())
      .map(snapshot -> FluentIterable.from(snapshot.getDocuments())
        .transform(DocumentSnapshot::getId)
        .toList());
  }

  /**
   * Every document in the locations subcollection is mapped to a UserLocation, with the same
   * logging and retry as getGroupMembers.
   */
  @NonNull
  private static Flowable<List<UserLocation>> getGroupLocations(@NonNull FirebaseFirestore store,
                                                                @NonNull String groupUid) {
    return RxFirebaseHelper.listenQuery(store.collection("groups").document(groupUid).collection("locations"))
      .doOnError(Crashlytics::logException)
      .retryWhen(RxFirebaseHelper.retryAfterDelay())
      .map(snapshot -> FluentIterable.from(snapshot.getDocuments())
        .transform(UserLocation.FirestoreMapper::map)
        .toList());
  }

  /**
   * Maps every snapshot of the requests subcollection to the requests made by uid, with the same
   * logging and retry as getGroupMembers.
   */
  @NonNull
  private static Flowable<Map<String, Timestamp>> getGroupRequests(@NonNull FirebaseFirestore store,
                                                                   @NonNull String groupUid,
                                                                   @NonNull String uid) {
    return RxFirebaseHelper.listenQuery(store.collection("groups").document(groupUid).collection("requests"))
      .doOnError(Crashlytics::logException)
      .retryWhen(RxFirebaseHelper.retryAfterDelay())
      .map(snapshot -> getGroupRequestsFromSnapshot(snapshot, uid));
  }

  @NonNull
  private static Map<String, Timestamp> getGroupRequestsFromSnapshot(@NonNull QuerySnapshot snapshot,
                                                                     @NonNull String uid) {
    Map<String, Timestamp> map = Maps.newHashMap();
    for (DocumentSnapshot document : snapshot.getDocuments()) {
      // FieldPath.of keeps uid as one path segment even if it contains dots. Example: request
      // "bob" with origins {me: t1, carol: t2} and uid "me" puts bob -> t1; a request without
      // origins.me is left out.
      final FieldPath requestFieldPath = FieldPath.of("origins", uid);
      if (document.contains(requestFieldPath)) {
        Timestamp timestamp = (Timestamp) document.get(requestFieldPath);
        map.put(document.getId(), timestamp);
      }
    }
    return map;
  }

  // Restarts the periodic tick each time a new location request is triggered.
  private Flowable<?> intervalOfPeriodicLocationRequests() {
    // switchMap disposes the previous interval on each trigger. The first tick has zero delay, and
    // LATEST keeps only the newest tick when the consumer lags.
    return iLocationRequestTrigger.toFlowable(BackpressureStrategy.LATEST)
      .switchMap(trigger -> Observable.interval(0, LOCATION_REQUEST_TRIGGER_INTERVAL.first, LOCATION_REQUEST_TRIGGER_INTERVAL.second)
        .toFlowable(BackpressureStrategy.LATEST));
  }

  @NonNull
  private OkHttpClient createHttpClient() {
    return new OkHttpClient().newBuilder()
      .addInterceptor(new ChuckInterceptor(iContext))
      .build();
  }

  @NonNull
  private GroupsService createRetrofitService() {
    return new Retrofit.Builder()
      .baseUrl(BuildConfig.SERVER_URL)
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .addConverterFactory(MoshiConverterFactory.create())
      .client(createHttpClient())
      .build()
      .create(GroupsService.class);
  }

}
