package com.torvoza;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Client for plain file downloads: the raw response is returned, no body conversion.
 */
public class CustomNoResponseService {

    public interface CustomApi {
        /**
         * Synchronous; call it off the main thread.
         */
        @GET("/{name}")
        Response downloadFile(@Path("name") String fileName);
    }

    public static CustomApi getCustomApi(String baseUrl) {
        return new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .build()
                .create(CustomApi.class);
    }
}
