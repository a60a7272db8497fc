/*
 * Builds and caches one Retrofit instance for the backend. Its OkHttp client logs traffic, adds a
 * bearer access token to outgoing requests, and, on a 401, tries to refresh that token and replay
 * the request. The base URL is read from shared preferences at build time. Get builds the instance
 * on the first call and returns the same one on later calls, whatever arguments they pass, until
 * reset clears it. A TokenStore is created from the application context on every request and on
 * every 401, rather than held in a field.
 */
package com.prilara.app.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.network.api.AuthApi;
import com.prilara.app.network.model.AuthRequest;
import com.prilara.app.network.model.AuthResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * volatile, so that the double-checked locking in get publishes a fully built instance to
     * other threads.
     */
    private static volatile Retrofit retrofit;

    public static Retrofit get(Context context, String baseUrl) {
        // The first check skips locking once an instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building one.
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    retrofit = buildRetrofit(context, baseUrl);
                }
            }
        }
        return retrofit;
    }

    /** Drops the cached instance so the next {@link #get} builds a new one. */
    public static void reset() {
        // A changed base URL in preferences takes effect only after this call, because
        // buildRetrofit reads the URL only when it builds.
        retrofit = null;
    }

    private static Retrofit buildRetrofit(Context context, String baseUrl) {
        // The base URL is read from SharedPreferences; the argument is not used.
        String url = context.getSharedPreferences("backend_settings", Context.MODE_PRIVATE)
                .getString("backend_api_base", "");
        // A missing or blank preference falls back to a fixed default.
        if (url == null || url.trim().isEmpty()) {
            url = "https://backend.example/";
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        // BASIC logs request and response lines with size and timing but no headers, so the
        // Authorization value is not logged.
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logger);

        // Token interceptor: append Authorization: Bearer <access>
        builder.addInterceptor(chain -> {
            Request req = chain.request();
            TokenStore tokenStore = new TokenStore(context.getApplicationContext());
            String access = tokenStore.getAccessToken();
            // Without a stored token, the request is sent unchanged. The missing header is what
            // later lets the authenticator skip these calls.
            if (access != null && !access.isEmpty()) {
                // addHeader keeps any Authorization header already on the request and adds this
                // one beside it.
                Request authed = req.newBuilder()
                        .addHeader("Authorization", "Bearer " + access)
                        .build();
                return chain.proceed(authed);
            }
            return chain.proceed(req);
        });

        // Authenticator: on 401, refresh the access token and retry the request
        final String baseUrlFinal = url;
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                // Returning null means no retry, and the 401 response goes back to the caller.
                if (response.request().header("Authorization") == null) {
                    return null;
                }
                TokenStore tokenStore = new TokenStore(context.getApplicationContext());
                String refresh = tokenStore.getRefreshToken();
                // With no refresh token, there is nothing to refresh, so no retry.
                if (refresh == null || refresh.isEmpty()) {
                    return null;
                }
                try {
                    Gson gson = new GsonBuilder().create();
                    // A separate client with neither the authenticator nor the token interceptor,
                    // so a 401 from the refresh call cannot re-enter this method.
                    OkHttpClient refreshClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();
                    Retrofit refreshRetrofit = new Retrofit.Builder()
                            .baseUrl(baseUrlFinal)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .client(refreshClient)
                            .build();
                    AuthApi api = refreshRetrofit.create(AuthApi.class);
                    // execute runs synchronously, so the original call is held until the refresh
                    // completes.
                    retrofit2.Response<AuthResponse.TokenUserResponse> refreshResponse = api.refresh(new AuthRequest.RefreshRequest(refresh)).execute();
                    if (refreshResponse.isSuccessful() && refreshResponse.body() != null && refreshResponse.body().accessToken != null) {
                        String newAccess = refreshResponse.body().accessToken;
                        // Only the access token is replaced; the same refresh token is saved
                        // again.
                        tokenStore.saveTokens(newAccess, refresh);
                        // header, unlike addHeader, replaces the old Authorization value on the
                        // retried request.
                        return response.request().newBuilder()
                                .header("Authorization", "Bearer " + newAccess)
                                .build();
                    }
                } catch (Exception ignored) {
                }
                // Reached when the refresh response is unsuccessful, its body or access token is
                // missing, or any exception is thrown. Each of these ends without a retry.
                return null;
            }
        });

        Gson gson = new GsonBuilder().create();
        // The main client, carrying the interceptor and the authenticator, is bound to the
        // normalized URL.
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(builder.build())
                .build();
    }
}
