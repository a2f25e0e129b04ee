package com.studio.popmusic.Api;

import com.studio.popmusic.model.App;
import com.studio.popmusic.model.Playlist;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's own backend: its config, its playlists and their tracks.
 */
public class ApiBuilder {
    /**
     * The backend's address; by default the stand-in server in stubs/ on this machine.
     */
    public static String BASE_URL = "http://127.0.0.1:18080/api/";

    private static Service service;

    public static Service getService() {
        if (service == null) {
            service = create(BASE_URL, Service.class);
        }
        return service;
    }

    /**
     * A Retrofit service at the base URL that reads its answers as JSON.
     */
    static <T> T create(String baseUrl, Class<T> service) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    public interface Service {
        @GET("apps/{appId}/config")
        Call<App> getAppConfig(@Path("appId") int appId);

        @GET("apps/{appId}")
        Call<App> getApp(@Path("appId") int appId, @Query("access_token") String token);

        @GET("apps/{appId}/best")
        Call<Playlist> getBestPlaylist(@Path("appId") int appId, @Query("limit") int limit,
                                       @Query("offset") int offset, @Query("access_token") String token);

        @GET("playlists/{playlistId}")
        Call<Playlist> getPlaylist(@Path("playlistId") int playlistId, @Query("limit") int limit,
                                   @Query("offset") int offset, @Query("access_token") String token);
    }
}
