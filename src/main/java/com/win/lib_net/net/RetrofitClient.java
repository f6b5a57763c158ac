package com.win.lib_net.net;

import java.net.URI;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the chat server. Kotlin callers use both RetrofitClient.instance and
 * RetrofitClient.getInstance(), so both are static members of this Java class.
 */
public class RetrofitClient {
    public static final RetrofitClient instance = new RetrofitClient();

    private final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(serverUrl("https://chat-server.example/api/"))
            .client(new OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    public static RetrofitClient getInstance() {
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Every address the app dials goes through here. When the system property chat.server is set
     * (host[:port]), it replaces the host and port of codeUrl; scheme, path and query are kept.
     */
    public static String serverUrl(String codeUrl) {
        String server = System.getProperty("chat.server");
        if (server == null) {
            return codeUrl;
        }
        URI uri = URI.create(codeUrl);
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return uri.getScheme() + "://" + server + uri.getRawPath() + query;
    }
}
