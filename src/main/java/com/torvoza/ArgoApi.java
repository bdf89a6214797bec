/*
 * Retrofit declarations for the Argo content API, where each method hands its answer to the
 * Callback asynchronously. A session is asked for first with the website id and the credentials.
 * Its id then goes in the session query of the other requests, which walk categories by parent,
 * list one category's contents and fetch one content's playlist.
 */
package com.torvoza;

import com.cfw.data.WebRadioTV;
import com.torvoza.data.CategoriesResponse;
import com.torvoza.data.ContentsResponse;
import com.torvoza.data.SessionResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Argo content API. Every request but session carries the session id it issued.
 */
public interface ArgoApi {

    @FormUrlEncoded
    @POST("/session")
    void session(@Field("websiteId") String websiteId,
                 @Field("login") String login,
                 @Field("password") String password,
                 Callback<SessionResponse> cb);

    /**
     * A null parentId asks for the root categories.
     */
    @GET("/categories")
    void categories(@Query("session") String session,
                    @Query("lang") String lang,
                    @Query("parent") String parentId,
                    Callback<CategoriesResponse> cb);

    /**
     * Contents are asked for by a single category id, and a response whose success is not 1 means
     * none were found.
     */
    @GET("/contents")
    void contents(@Query("session") String session,
                  @Query("lang") String lang,
                  @Query("category") String categoryId,
                  Callback<ContentsResponse> cb);

    /**
     * The content id fills the path segment, not a query parameter.
     */
    @GET("/playlists/{id}")
    void playlist(@Path("id") String contentId,
                  @Query("session") String session,
                  Callback<WebRadioTV> cb);
}
