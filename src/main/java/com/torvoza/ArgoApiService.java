package com.torvoza;

import retrofit.RestAdapter;

/**
 * Builds the Argo API client; endpoint is a setting (system property "argo.url") that points at
 * this machine.
 */
public class ArgoApiService {

    public static String endpoint = System.getProperty("argo.url", "http://localhost:8091");

    private static ArgoApi argoApi;
    private static String argoApiEndpoint;

    /**
     * The client is built again when endpoint has changed since the last call.
     */
    public static synchronized ArgoApi getArgoApi() {
        if (argoApi == null || !endpoint.equals(argoApiEndpoint)) {
            argoApi = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .build()
                    .create(ArgoApi.class);
            argoApiEndpoint = endpoint;
        }
        return argoApi;
    }
}
