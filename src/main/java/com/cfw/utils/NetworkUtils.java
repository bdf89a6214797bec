package com.cfw.utils;

import com.torvoza.ArgoApiService;

import java.lang.reflect.Type;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import unnamed.SgaeTouchCallback;

/**
 * SGAE touch: tells the API which content url starts playing.
 */
public class NetworkUtils {

    private static final String logTag = NetworkUtils.class.getSimpleName();

    interface SgaeApi {
        @GET("/sgae/touch")
        void touch(@Query("url") String url, Callback<Void> callback);
    }

    /**
     * The answer's body is never read: SgaeTouchCallback takes it as Void.
     */
    private static final Converter NO_BODY = new Converter() {
        @Override
        public Object fromBody(TypedInput body, Type type) {
            return null;
        }

        @Override
        public TypedOutput toBody(Object object) {
            return null;
        }
    };

    public static String getSimpleName() {
        return logTag;
    }

    /**
     * Touches the SGAE API (at the Argo endpoint) for the played url; SgaeTouchCallback logs the
     * outcome.
     */
    @SuppressWarnings("unchecked")
    public static void sgaeTouch(String url) {
        new RestAdapter.Builder()
                .setEndpoint(ArgoApiService.endpoint)
                .setConverter(NO_BODY)
                .build()
                .create(SgaeApi.class)
                .touch(url, new SgaeTouchCallback(url));
    }
}
