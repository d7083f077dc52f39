/*
 * Runs once for each listed screen: it launches Audioplayer_ plus the suffix as a ListActivity and
 * swaps a row's AudioItem in the activity's tracks list for one served by a TestServer. It then
 * taps that row and waits for dialog 2 or for the failure toast.
 */
package com.PelviTo.Mahdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Each audio player screen, launched as the host does: tap a track, then dialog 2 or the toast. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * The name pattern labels each run with its screen suffix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> screens() {
        return Arrays.asList("1611409147_6603d502f1", "1611409151_5836c682f6", "1611409155_e887cacaed",
                "1611409158_b50ca01e01", "1611409162_935531f7bb", "1611409166_45e9647f8e",
                "1611409170_5f6e2dbbda", "1611409179_cffce62605");
    }

    private final String screen;
    private TestServer server;
    private ListActivity activity;

    public AudioplayerScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        server = new TestServer();
        // asSubclass fails at once if a screen is not a ListActivity; setup takes the activity
        // through create, start and resume.
        activity = Robolectric.buildActivity(Class.forName("com.PelviTo.Mahdi.Audioplayer_" + screen)
                .asSubclass(ListActivity.class)).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Points the listed track of the row at the server's path (the sample URL's stand-in). */
    private AudioItem standIn(int row, String path) {
        // Reads the private tracks list by reflection; the list must be mutable for set to work.
        List<AudioItem> tracks = ReflectionHelpers.getField(activity, "tracks");
        // The displayed title is kept, so the new item matches what the row shows.
        String shownTitle = (String) activity.getListAdapter().getItem(row);
        AudioItem item = new AudioItem(server.url(path), shownTitle, "About it", "audio/mpeg");
        tracks.set(row, item);
        return item;
    }

    private static AlertDialog shownDialog2() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest alert dialog may be dialog 3. Only a
        // non-progress dialog that is showing counts as dialog 2.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /** Taps the row and returns what dialog 2 then shows, or fails. */
    private String tap(int row, AudioItem item) {
        // The null view, with the row passed as both position and id, stands for a tap on that
        // row.
        activity.getListView().performItemClick(null, row, row);
        Host.idleUntil(() -> shownDialog2() != null, "dialog 2");
        String message = shadowOf(shownDialog2()).getMessage().toString();
        // Dialog 2 must name the tapped track, by its title or by its path.
        assertTrue(message, message.contains(item.title) || message.contains(item.path));
        return message;
    }

    @Test
    public void tappedTrackShowsItsTagsThenAnUntaggedTrackOnlyItself() {
        AudioItem tagged = standIn(0, "/tagged.mp3");
        server.put("/tagged.mp3", TestServer.taggedFile("Some Artist", "Some Album", "1999", 12), "audio/mpeg");
        String message = tap(0, tagged);
        assertTrue(message, message.contains("Some Artist") && message.contains("Some Album"));
        AlertDialog dialog2 = shownDialog2();
        dialog2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper process the dismissal before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("OK closes dialog 2", dialog2.isShowing());

        AudioItem plain = standIn(1, "/plain.mp3");
        // 500 zero bytes hold no tag, so dialog 2 must show none of the earlier track's tags.
        server.put("/plain.mp3", new byte[500], "audio/mpeg");
        message = tap(1, plain);
        assertFalse(message, message.contains("Some Artist") || message.contains("Some Album"));
    }

    @Test
    public void failedLookupEndsInTheToastAndNoDialog2() {
        standIn(0, "/missing.mp3");
        // Nothing is put at this path, so the lookup fails.
        activity.getListView().performItemClick(null, 0, 0);
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, "the toast");
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog is the progress dialog, which shows that no dialog 2 was created
        // after dialog 3.
        assertTrue("no dialog 2 after dialog 3", last instanceof ProgressDialog);
    }
}
