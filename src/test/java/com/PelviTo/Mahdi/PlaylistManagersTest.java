/*
 * Runs the same LOAD, EXPAND-with-SAVE and CANCEL scenarios against every playlist manager service
 * listed in managers(), driving each through intents and checking both the local broadcasts it
 * sends and the static playlist it leaves behind. A Manager derives its action and extra names
 * from a package root and the class's simple name, records every received broadcast as "NAME
 * value" in got, and wraps the class's static setter and getter. listen() before each test clears
 * the playlist and registers the receiver; stop() afterwards unregisters it and clears the
 * playlist again. saved() writes a file that LOAD then reads, and describe() flattens a playlist
 * into one comparable string.
 */
package com.PelviTo.Mahdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** LOAD, EXPAND with SAVE_AFTER_EXPANDING, and CANCEL of each playlist manager, from its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /** One manager: its class, the root of its action and extra names, its static playlist. */
    static final class Manager {
        /**
         * Used both as the explicit component of every intent and as the class handed to
         * Robolectric.buildService.
         */
        final Class<? extends Service> type;
        /**
         * For Audioplayer_1611409130_ab266b35ff_PlaylistManager under root com.example.player this
         * is "com.example.player.Audioplayer_1611409130_ab266b35ff.PlaylistManager."; only the
         * "_PlaylistManager" suffix is replaced, so the other underscores stay.
         */
        final String actions;
        /**
         * Unlike actions, this prefix does not include the class name, so all managers under one
         * root share the same extra names.
         */
        final String extras;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Broadcasts in arrival order since this Manager was built; nothing clears it, so a test
         * that starts the service twice sees both runs.
         */
        final List<String> got = new ArrayList<>();
        private BroadcastReceiver receiver;

        Manager(Class<? extends Service> type, String root, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            actions = root + "." + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
            extras = root + ".PlaylistManager.extra.";
            this.set = set;
            this.get = get;
        }

        /** Records each broadcast as its name and its status, else its playlist id, else its file. */
        void listen() {
            // Clears whatever playlist an earlier test left in the class's static field, so getter
            // checks see only this test's work.
            set.accept(null);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(extras + "STATUS");
                    String id = intent.getStringExtra(extras + "PLAYLIST_ID");
                    // Strips the action prefix plus "broadcast." to keep only the name, then
                    // appends STATUS if present, else PLAYLIST_ID, else FILENAME; "PLAYLIST_SAVED
                    // expanded" thus means that broadcast carried the file name but neither of the
                    // other two extras.
                    got.add(intent.getAction().substring(actions.length() + "broadcast.".length()) + " "
                            + (status != null ? status : id != null ? id : intent.getStringExtra(extras + "FILENAME")));
                }
            };
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(actions + "broadcast." + b);
            }
            // Intent filter matching requires every category of the broadcast to appear in the
            // filter, so without CATEGORY_DEFAULT here any broadcast sent with that category would
            // not reach the receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // LocalBroadcastManager delivers through the main looper, which Host idles after each
            // start, so got is filled by the time start returns.
            LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        }

        void stop() {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
            set.accept(null);
        }

        Intent intent(String action, String file) {
            Intent intent = new Intent(actions + "action." + action, null, app(), type);
            // A null file leaves the FILENAME extra out entirely rather than putting a null value,
            // as the CANCEL, SAVE and EXPAND starts need.
            return file == null ? intent : intent.putExtra(extras + "FILENAME", file);
        }

        Service start(Intent intent) {
            // Builds a fresh service on every call, so no service state survives between two
            // starts of one test; only static fields and files do.
            return Host.start(type, intent);
        }

        @Override
        public String toString() {
            // The Parameters name pattern "{0}" uses this, so each run is labelled with the
            // manager's simple class name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Eight managers under three package roots; three use the
        // setLoadedPlaylist/getLoadedPlaylist pair and the other five
        // setCurrentPlaylist/getCurrentPlaylist, which the Manager hides behind set and get.
        return Arrays.asList(new Object[][] {
            {new Manager(Audioplayer_1611409130_ab266b35ff_PlaylistManager.class, "com.example.player",
                    Audioplayer_1611409130_ab266b35ff_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1611409130_ab266b35ff_PlaylistManager::getLoadedPlaylist)},
            {new Manager(Audioplayer_1611409147_6603d502f1_PlaylistManager.class, "com.example.player",
                    Audioplayer_1611409147_6603d502f1_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1611409147_6603d502f1_PlaylistManager::getCurrentPlaylist)},
            {new Manager(Audioplayer_1611409151_5836c682f6_PlaylistManager.class, "com.PelviTo.Mahdi",
                    Audioplayer_1611409151_5836c682f6_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1611409151_5836c682f6_PlaylistManager::getCurrentPlaylist)},
            {new Manager(Audioplayer_1611409155_e887cacaed_PlaylistManager.class, "com.example.player",
                    Audioplayer_1611409155_e887cacaed_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1611409155_e887cacaed_PlaylistManager::getCurrentPlaylist)},
            {new Manager(Audioplayer_1611409158_b50ca01e01_PlaylistManager.class, "com.PelviTo.Mahdi",
                    Audioplayer_1611409158_b50ca01e01_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1611409158_b50ca01e01_PlaylistManager::getLoadedPlaylist)},
            {new Manager(Audioplayer_1611409162_935531f7bb_PlaylistManager.class, "com.example.musicapp",
                    Audioplayer_1611409162_935531f7bb_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1611409162_935531f7bb_PlaylistManager::getCurrentPlaylist)},
            {new Manager(Audioplayer_1611409166_45e9647f8e_PlaylistManager.class, "com.PelviTo.Mahdi",
                    Audioplayer_1611409166_45e9647f8e_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1611409166_45e9647f8e_PlaylistManager::getCurrentPlaylist)},
            {new Manager(Audioplayer_1611409175_ba90911a7a_PlaylistManager.class, "com.PelviTo.Mahdi",
                    Audioplayer_1611409175_ba90911a7a_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1611409175_ba90911a7a_PlaylistManager::getLoadedPlaylist)},
        });
    }

    private final Manager m;

    public PlaylistManagersTest(Manager m) {
        this.m = m;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A playlist "mix" with its four carried fields and the given tracks. */
    static Playlist playlist(AudioItem... tracks) {
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.name = "Mix";
        playlist.description = "Evening songs";
        playlist.author = "Mahdi";
        playlist.imageUrl = "file:///cover.png";
        playlist.category = "Pop";
        // Tracks go after the fixed metadata; with no arguments the tracks list stays empty, which
        // the EXPAND tests use as their starting point.
        playlist.tracks.addAll(Arrays.asList(tracks));
        return playlist;
    }

    static Playlist saved(String file) throws Exception {
        Playlist playlist = playlist(new AudioItem("file:///a.mp3", "A", "First", "audio/mpeg"),
                new AudioItem("http://127.0.0.1:1/b.ogg", "B", "Second", "audio/ogg"));
        // Saves under the given name in the app context and returns the in-memory copy, so a test
        // can compare what LOAD reads back against it.
        new Playlist.PlaylistLoader(playlist).save(app(), file);
        return playlist;
    }

    static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "/" + p.name + "/" + p.description + "/" + p.author + "/"
                + p.imageUrl + "/" + p.category);
        for (AudioItem t : p.tracks) {
            s.append("; ").append(t.path).append("|").append(t.title).append("|").append(t.description)
                    .append("|").append(t.type);
        }
        return s.toString();
    }

    @Before
    public void listen() {
        m.listen();
    }

    @After
    public void stop() {
        m.stop();
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        Playlist playlist = saved("saved");
        m.start(m.intent("LOAD", "saved"));
        assertEquals("[PLAYLIST_LOADED mix]", m.got.toString());
        assertEquals(describe(playlist), describe(m.get.get()));
    }

    @Test
    public void missingFileIsNotFound() {
        m.start(m.intent("LOAD", "missing"));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", m.got.toString());
        // listen() set the playlist to null, so a null here shows the failed load stored nothing.
        assertNull(m.get.get());
    }

    @Test
    public void expandsFromArraysAndSaves() {
        // The old track is absent from the expected playlist built below, so the check fails if
        // EXPAND appends to existing tracks instead of replacing them.
        m.set.accept(playlist(new AudioItem("file:///old.mp3", "Old", "Replaced", "audio/mpeg")));
        m.start(m.intent("EXPAND", "expanded")
                .putExtra(m.extras + "FILES_RES_ID", R.array.audio_files)
                .putExtra(m.extras + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(m.extras + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(m.extras + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(m.extras + "SAVE_AFTER_EXPANDING", true));
        // Clearing before LOAD makes the final getter show what was read from the "expanded" file,
        // not what EXPAND left in memory.
        m.set.accept(null);
        m.start(m.intent("LOAD", "expanded"));

        assertEquals("[PLAYLIST_EXPANDED mix, PLAYLIST_SAVED expanded, PLAYLIST_LOADED mix]", m.got.toString());
        Resources res = app().getResources();
        String[] files = res.getStringArray(R.array.audio_files);
        Playlist expected = playlist();
        // The four arrays are read in parallel by index, with files driving the count, so they
        // must have equal lengths or the loop throws.
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], res.getStringArray(R.array.audio_titles)[i],
                    res.getStringArray(R.array.audio_descriptions)[i], res.getStringArray(R.array.audio_track_types)[i]));
        }
        assertEquals(describe(expected), describe(m.get.get()));
    }

    @Test
    public void cancelStopsQueuedLoad() throws Exception {
        saved("saved");
        // Built without an intent and only created, so the two start commands below are the only
        // ones the service receives.
        Service service = Robolectric.buildService(m.type).create().get();
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // mServiceLooper is the IntentService worker looper; pausing it holds queued work so both
        // start commands arrive before LOAD can run.
        shadowOf(worker).pause();
        service.onStartCommand(m.intent("LOAD", "saved"), 0, 1);
        service.onStartCommand(m.intent("CANCEL", null), 0, 2);
        shadowOf(worker).unPause();
        Host.idle(service);
        // A single ERROR CANCELLED_LOADING and a null playlist show the queued load never
        // completed or broadcast.
        assertEquals("[ERROR CANCELLED_LOADING]", m.got.toString());
        assertNull(m.get.get());
    }

    @Test
    public void cancelStopsQueuedExpand() {
        // A playlist is set so that cancellation, not the missing playlist that gives
        // ERROR_EXPANDING in the rules test, decides the outcome.
        m.set.accept(playlist());
        Service service = Robolectric.buildService(m.type).create().get();
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).pause();
        service.onStartCommand(m.intent("EXPAND", null), 0, 1);
        service.onStartCommand(m.intent("CANCEL", null), 0, 2);
        shadowOf(worker).unPause();
        Host.idle(service);
        assertEquals("[ERROR CANCELLED_EXPANDING]", m.got.toString());
    }
}
