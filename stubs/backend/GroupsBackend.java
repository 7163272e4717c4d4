/*
 * Stand-in for the app's groups backend, its HTTP server, which can't be had here. A small working
 * server on loopback, listening where BuildConfig.SERVER_URL points, that serves the three calls of
 * GroupsService (POST /groups/, POST /groups/invite/{inviteCode}, DELETE /groups/) and writes the
 * same in-memory Firestore stand-in that the app reads. It also does the server's step after an
 * anonymous sign-in: the new user gets a users/{uid} document with a predefined avatar.
 */
package backend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.ralbetix.grouptracker.BuildConfig;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class GroupsBackend {

    private static final String ALREADY_JOINED = "User has joined a group already";
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Server-side index from invite code to group uid; the app never reads it.
     */
    private static final String INVITE_CODES = "inviteCodes";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Nullable
    private static HttpServer sServer;

    private GroupsBackend() {
    }

    /**
     * Starts listening at BuildConfig.SERVER_URL's host and port; a second call does nothing.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        URI uri = URI.create(BuildConfig.SERVER_URL);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        server.createContext("/groups/", GroupsBackend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        FirebaseAuth.setUserCreatedListener(GroupsBackend::createUserDocument);
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            FirebaseAuth.setUserCreatedListener(null);
        }
    }

    private static void createUserDocument(@NonNull String uid) {
        await(FirebaseFirestore.getInstance().runTransaction(transaction -> {
            Map<String, Object> user = new HashMap<>();
            user.put("predefinedAvatarId", "avatar" + (1 + RANDOM.nextInt(10)));
            transaction.set(userRef(uid), user);
            return null;
        }));
    }

    private static void handle(@NonNull HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = new Reply(500, ImmutableMap.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = new Moshi.Builder().build().adapter(Map.class).toJson(reply.iBody)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.iStatus, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    @NonNull
    private static Reply route(@NonNull HttpExchange exchange) {
        String authorization = Strings.nullToEmpty(exchange.getRequestHeaders().getFirst("Authorization"));
        String uid = authorization.startsWith("Bearer ")
                ? FirebaseAuth.verifyIdToken(authorization.substring("Bearer ".length()))
                : null;
        if (uid == null) {
            return error(401, "Unauthorized: missing or unknown id token");
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(method) && "/groups/".equals(path)) {
            return createGroup(uid);
        }
        if ("POST".equals(method) && path.startsWith("/groups/invite/")) {
            return joinGroup(uid, path.substring("/groups/invite/".length()).toUpperCase());
        }
        if ("DELETE".equals(method) && "/groups/".equals(path)) {
            return leaveGroup(uid);
        }
        return error(404, "Not found: " + method + " " + path);
    }

    @NonNull
    private static Reply createGroup(@NonNull String uid) {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        return await(store.runTransaction(transaction -> {
            DocumentSnapshot user = transaction.get(userRef(uid));
            if (!user.exists()) {
                return error(404, "User not found");
            }
            if (!Strings.isNullOrEmpty(user.getString("groupUid"))) {
                return error(400, ALREADY_JOINED);
            }
            String code;
            do {
                code = randomString(CODE_ALPHABET, 6);
            } while (transaction.get(store.collection(INVITE_CODES).document(code)).exists());
            String groupUid = randomString(ID_ALPHABET, 20);

            Map<String, Object> group = new HashMap<>();
            group.put("shortCode", code);
            group.put("dynamicLink", dynamicLink(code));
            group.put("creationDate", FieldValue.serverTimestamp());
            transaction.set(store.collection("groups").document(groupUid), group);
            transaction.set(store.collection(INVITE_CODES).document(code),
                    ImmutableMap.of("groupUid", groupUid));
            addMember(store, transaction, groupUid, uid);
            return new Reply(200, ImmutableMap.of("groupUid", groupUid, "shortCode", code));
        }));
    }

    @NonNull
    private static Reply joinGroup(@NonNull String uid, @NonNull String code) {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        return await(store.runTransaction(transaction -> {
            DocumentSnapshot user = transaction.get(userRef(uid));
            DocumentSnapshot invite = transaction.get(store.collection(INVITE_CODES).document(code));
            if (!user.exists()) {
                return error(404, "User not found");
            }
            if (!Strings.isNullOrEmpty(user.getString("groupUid"))) {
                return error(400, ALREADY_JOINED);
            }
            String groupUid = invite.getString("groupUid");
            if (groupUid == null) {
                return error(404, "No group has the invite code " + code);
            }
            addMember(store, transaction, groupUid, uid);
            return new Reply(200, ImmutableMap.of("groupUid", groupUid));
        }));
    }

    @NonNull
    private static Reply leaveGroup(@NonNull String uid) {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        return await(store.runTransaction(transaction -> {
            DocumentSnapshot user = transaction.get(userRef(uid));
            String groupUid = user.getString("groupUid");
            if (Strings.isNullOrEmpty(groupUid)) {
                return error(400, "User has not joined a group");
            }
            DocumentReference group = store.collection("groups").document(groupUid);
            transaction.delete(group.collection("members").document(uid));
            transaction.delete(group.collection("locations").document(uid));
            transaction.update(userRef(uid), "groupUid", FieldValue.delete());
            return new Reply(200, ImmutableMap.of());
        }));
    }

    private static void addMember(@NonNull FirebaseFirestore store, @NonNull Transaction transaction,
                                  @NonNull String groupUid, @NonNull String uid) {
        DocumentReference group = store.collection("groups").document(groupUid);
        transaction.set(group.collection("members").document(uid),
                ImmutableMap.of("joinDate", FieldValue.serverTimestamp()));
        transaction.update(userRef(uid), "groupUid", groupUid);
    }

    @NonNull
    private static DocumentReference userRef(@NonNull String uid) {
        return FirebaseFirestore.getInstance().collection("users").document(uid);
    }

    /**
     * A dynamic link whose "link" parameter is the deep link carrying the code as "code".
     */
    @NonNull
    private static String dynamicLink(@NonNull String code) {
        try {
            return "https://links.grouptracker.example/?link="
                    + URLEncoder.encode("https://grouptracker.example/invite?code=" + code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @NonNull
    private static String randomString(@NonNull String alphabet, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    @NonNull
    private static Reply error(int status, @NonNull String message) {
        return new Reply(status, ImmutableMap.of("error", message));
    }

    /**
     * The Firestore stand-in completes a transaction before runTransaction returns, so its result
     * is read at once (also on the main thread, where sign-in calls createUserDocument).
     */
    private static <T> T await(@NonNull Task<T> task) {
        if (!task.isSuccessful()) {
            throw new IllegalStateException("Firestore transaction failed", task.getException());
        }
        return task.getResult();
    }

    private static final class Reply {
        private final int iStatus;
        private final Map<String, ?> iBody;

        private Reply(int status, @NonNull Map<String, ?> body) {
            iStatus = status;
            iBody = body;
        }
    }
}
