/*
 * Checks, on the first manager in the parameter list, three rules: a saved file older than
 * MAX_AGE_MILLISECS is refused as STALE and then accepted under a larger limit, EXPAND with no
 * playlist and SAVE with no file name each broadcast an ERROR, and the status written to shared
 * preferences can be read back. The @Before and @After methods run around every test, so
 * broadcasts collect in the manager's got list and its static playlist starts and ends null.
 * status() reads the last stored status through readStatus.
 */
package com.PelviTo.Mahdi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every playlist manager shares, shown once on one of them, with its status query. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerRulesTest {
    /**
     * managers() builds a new list of new Manager objects on every call, so each test instance
     * gets a got list that starts empty.
     */
    private final PlaylistManagersTest.Manager m =
            (PlaylistManagersTest.Manager) PlaylistManagersTest.managers().get(0)[0];

    @Before
    public void listen() {
        m.listen();
    }

    @After
    public void stop() {
        m.stop();
    }

    private static LoadStatus status() {
        return Audioplayer_1611409130_ab266b35ff_PlaylistManager.readStatus(PlaylistManagersTest.app());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        PlaylistManagersTest.saved("old");
        // At least 20 ms pass between saving and loading, beyond the 5 ms limit below but far
        // within the 60 000 ms limit of the second load.
        Thread.sleep(20);
        m.start(m.intent("LOAD", "old").putExtra(m.extras + "MAX_AGE_MILLISECS", 5L));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", m.got.toString());
        assertEquals(LoadStatus.STALE, status());

        m.start(m.intent("LOAD", "old").putExtra(m.extras + "MAX_AGE_MILLISECS", 60_000L));
        // got is never cleared, so after the second start it still holds the STALE broadcast ahead
        // of the new one.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED mix]", m.got.toString());
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFileNameFail() {
        m.start(m.intent("EXPAND", "any"));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());

        // With a playlist set, the SAVE below lacks only the FILENAME extra, which intent(...,
        // null) leaves out.
        m.set.accept(PlaylistManagersTest.playlist());
        m.start(m.intent("SAVE", null));
        assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]", m.got.toString());
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void prefsNameNamesTheStatusFile() {
        // Indices 1 and 7 are the managers of the two classes whose getPrefsName is read below;
        // their receivers are not registered, so only the stored STATUS string shows what their
        // missing-file LOAD did.
        for (int i : new int[] {1, 7}) {
            PlaylistManagersTest.Manager manager = (PlaylistManagersTest.Manager) PlaylistManagersTest.managers().get(i)[0];
            manager.start(manager.intent("LOAD", "missing"));
        }
        for (String name : new String[] {Audioplayer_1611409147_6603d502f1_PlaylistManager.getPrefsName(),
                Audioplayer_1611409175_ba90911a7a_PlaylistManager.getPrefsName()}) {
            assertEquals("NOT_FOUND", PlaylistManagersTest.app().getSharedPreferences(name, 0).getString("STATUS", null));
        }
    }
}
