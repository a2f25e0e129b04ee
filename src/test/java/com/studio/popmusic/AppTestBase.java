/*
 * Base for tests that run the real app. The first @Before starts a MockWebServer kept in a static
 * field and points both API base URLs at it; each test then fills a path-to-answer map and reads
 * back the recorded requests. Helpers build track JSON together with the media and HLS answers
 * that each track needs, start MainActivity as if the splash had already run, and find, read and
 * tap list rows. @After closes the screen and resets the app's static fields by reflection, so
 * each test starts with none of the previous test's state.
 */
package com.studio.popmusic;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.studio.popmusic.Api.ApiBuilder;
import com.studio.popmusic.Api.SoundCloudV2ApiBuilder;
import com.studio.popmusic.UI.MainActivity;
import com.studio.popmusic.adapter.MyPlaylistAdapter;
import com.studio.popmusic.adapter.PlaylistAdapter;
import com.studio.popmusic.adapter.TrackAdapter;
import com.studio.popmusic.database.DatabaseHelper;
import com.studio.popmusic.database.DatabaseManager;
import com.studio.popmusic.fragment.MediaPlayerFragment;
import com.studio.popmusic.fragment.MiniPlayerFragment;
import com.studio.popmusic.util.AdManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under the host, against okhttp's MockWebServer standing for the backend: each path
 * answers what the test set for it, and every request is kept. The app's static state (EventBus,
 * the database helper, AdManager, the ad counters) is cleared between tests, as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * startMain stores this as ACCESS_TOKEN, so tests can check that the requests carry it.
     */
    protected static final String TOKEN = "token-1";
    private static MockWebServer server;
    /**
     * Keyed by encoded path only, so requests that differ only in their query share one answer.
     */
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write because the dispatcher adds to it from the server's threads while the test
     * reads it on its own thread.
     */
    protected static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    protected AppHost host;

    static {
        // Keeps the server's per-request info logging out of the test output.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    }

    @Before
    public void startBackend() throws IOException {
        // The server and the base URLs are set once; later tests reuse them and only clear the
        // answers and requests.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                    // A path with no answer gets 404, so it shows up as a failed request rather
                    // than a hang.
                    return answer != null ? answer : new MockResponse().setResponseCode(404);
                }
            });
            server.start();
            // Must happen before any getService call, because each builder reads BASE_URL only
            // when it first creates its service.
            ApiBuilder.BASE_URL = server.url("/api/").toString();
            SoundCloudV2ApiBuilder.BASE_URL = server.url("/v2/").toString();
        }
        answers.clear();
        requests.clear();
        // A new host per test builds a new MediaPlayerService and binder.
        host = new AppHost();
    }

    @After
    public void clearApp() throws Exception {
        // Closing first lets the activity's onStop and onDestroy run while the statics below are
        // still in place.
        host.close();
        // With the default instance null, EventBus.getDefault builds a new bus, so no subscribers
        // carry over.
        clear(EventBus.class, "defaultInstance", null);
        Field helper = DatabaseManager.class.getDeclaredField("mDatabaseHelper");
        helper.setAccessible(true);
        // The helper is closed before it is dropped, so its database connection does not outlive
        // the test.
        if (helper.get(DatabaseManager.INSTANCE) != null) {
            ((DatabaseHelper) helper.get(DatabaseManager.INSTANCE)).close();
            helper.set(DatabaseManager.INSTANCE, null);
        }
        clear(AdManager.class, "instance", null);
        // Each counter goes back to 0, so counting starts over in the next test.
        clear(TrackAdapter.class, "count", 0);
        clear(PlaylistAdapter.class, "count", 0);
        clear(MyPlaylistAdapter.class, "count", 0);
        clear(MiniPlayerFragment.class, "countPressPlay", 0);
        clear(MediaPlayerFragment.class, "countNav", 0);
        clear(MediaPlayerFragment.class, "countPlay", 0);
    }

    /**
     * Works only on static fields, since set is given no object.
     */
    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A later answer for the same path replaces the earlier one.
     */
    protected static void answer(String path, int code, String body) {
        answers.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    protected static void answer(String path, MockResponse response) {
        answers.put(path, response);
    }

    /**
     * The server's absolute URL for a path, used in answers that carry links the app follows back
     * to the server.
     */
    protected static String url(String path) {
        return server.url(path).toString();
    }

    /** The requests made to the path, with their query parameter name. */
    protected static List<String> asked(String path, String parameter) {
        // Example: after requests to /api/apps/1/best with offset 0 and then 10, asked(path,
        // "offset") gives ["0", "10"]; a request without the parameter adds null.
        List<String> values = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                values.add(request.getRequestUrl().queryParameter(parameter));
            }
        }
        return values;
    }

    /** Tracks first..first+count-1 as the backend lists them, each streamable and 30 s long. */
    protected static String tracks(int first, int count) {
        // Example: tracks(3, 2) gives tracks 3 and 4, with playback_count 3000 and 4000 and
        // favoritings_count 3 and 4.
        List<String> items = new ArrayList<>();
        for (int id = first; id < first + count; id++) {
            items.add("{\"id\":" + id + ",\"title\":\"Track " + id + "\",\"playback_count\":" + id * 1000
                    + ",\"favoritings_count\":" + id + ",\"stream_url_v2\":\"" + url("/v2/media/" + id) + "\"}");
            // Side effect: each track's stream_url_v2 answers with an HLS URL, and that playlist
            // holds two segments of 10 s and 20 s, which makes up the 30 s.
            answer("/v2/media/" + id, 200, "{\"url\":\"" + url("/hls/" + id + ".m3u8") + "\"}");
            answer("/hls/" + id + ".m3u8", 200, "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:20.0,\nb.ts\n#EXT-X-ENDLIST\n");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** Sets the stored config as the splash leaves it, and the best list's first page. */
    protected MainActivity startMain(int bestCount) {
        // Written straight into the preferences the splash would fill, so MainActivity starts
        // without the config request.
        ServerConfig.putConfigString(host.app, "ACCESS_TOKEN", TOKEN);
        ServerConfig.putConfigInt(host.app, "ADS_RATE", 100);
        answer("/api/apps/1/best", 200, "{\"tracks\":" + tracks(1, bestCount) + "}");
        MainActivity main = host.launch(MainActivity.class, new Intent());
        host.until(() -> list(R.id.track_list).getAdapter().getItemCount() == bestCount);
        // 50 ms more of looper time lets the rows lay out and draw.
        host.run(50);
        return main;
    }

    protected RecyclerView list(int id) {
        RecyclerView list = host.current.findViewById(id);
        assertNotNull(list);
        return list;
    }

    /** The view of the main screen's tab. */
    protected View tab(Class<? extends Fragment> tabClass) {
        // Searches only the fragments added directly to the activity's support fragment manager.
        for (Fragment fragment : ((AppCompatActivity) host.current).getSupportFragmentManager().getFragments()) {
            if (tabClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(tabClass.getSimpleName() + " is not on screen");
    }

    /** The texts of a list's rows, each row's first text. */
    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows currently laid out as children count, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(String.valueOf(firstOf(list.getChildAt(i), TextView.class).getText()));
        }
        return titles;
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T firstOf(View view, Class<T> type) {
        // Depth-first in child order, so the match returned is the earliest one in that order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row at the position of the list on screen. */
    protected void tap(int listId, int position) {
        tap(list(listId), position);
    }

    protected void tap(RecyclerView list, int position) {
        // Scroll first, then one frame of looper time, so that the row at the position has a view
        // holder to click.
        list.scrollToPosition(position);
        host.run(16);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // One more frame lets the host hand on what the click started, such as a new activity.
        host.run(16);
    }
}
