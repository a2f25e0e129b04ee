package com.studio.popmusic.Api;

import com.studio.popmusic.model.SCTracksResponse;
import com.studio.popmusic.model.StreamUrlResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The online track catalogue: search and stream URLs.
 */
public class SoundCloudV2ApiBuilder {
    /**
     * The catalogue's address; by default the stand-in server in stubs/ on this machine.
     */
    public static String BASE_URL = "http://127.0.0.1:18080/v2/";

    private static SCv2Service service;

    public static SCv2Service getService() {
        if (service == null) {
            service = ApiBuilder.create(BASE_URL, SCv2Service.class);
        }
        return service;
    }

    public interface SCv2Service {
        @GET("search/tracks")
        Call<SCTracksResponse> searchTracks(@Query("q") String query, @Query("limit") int limit,
                                            @Query("offset") int offset, @Query("access_token") String token);

        /**
         * url is a full transcoding URL; the answer's url is the HLS playlist.
         */
        @GET
        Call<StreamUrlResponse> getStreamUrl(@Url String url, @Query("access_token") String token);
    }
}
