/*
 * Retrofit declaration of the group endpoints: create, join by invite code, and leave. Each call
 * sends the caller's ID token in the Authorization header. Because each call emits a Response
 * wrapper, non-success HTTP statuses arrive as responses that can be inspected rather than as
 * stream errors. The nested classes are Moshi bodies that map JSON keys to fields, and each one
 * carries an error string.
 */
package com.ralbetix.grouptracker.logic.network;

import com.squareup.moshi.Json;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GroupsService {

    @POST("/groups/")
    Single<Response<CreateGroupResponse>> createGroup(@Header("Authorization") String idToken);

    /**
     * The invite code is substituted into the URL path.
     */
    @POST("/groups/invite/{inviteCode}")
    Single<Response<JoinGroupResponse>> joinGroup(@Header("Authorization") String idToken,
                                                  @Path("inviteCode") String inviteCode);

    @DELETE("/groups/")
    Single<Response<LeaveGroupResponse>> leaveGroup(@Header("Authorization") String idToken);

    class CreateGroupResponse {
        @Json(name = "groupUid") public String iGroupUid;
        @Json(name = "shortCode") public String iShortCode;
        @Json(name = "error") public String iError;
    }

    class JoinGroupResponse {
        @Json(name = "groupUid") public String iGroupUid;
        @Json(name = "error") public String iError;
    }

    class LeaveGroupResponse {
        @Json(name = "error") public String iError;
    }
}
