/*
 * Runs TrackLookup against tracks served by TestServer and against local file URLs, checking the
 * fields it reads and the error codes it reports. Every test instance gets its own server, closed
 * after the test. Outcome collects each onError code in order plus the onResult value; lookUp
 * starts one lookup, waits up to ten seconds for a result, then waits a little longer to assert
 * exactly one result arrived. Failures are expected to report a code and then a null result.
 */
package com.PelviTo.Mahdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TrackLookupTest {
    private final TestServer server;

    public TrackLookupTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /** What one lookup reported: its errors, in order, then its single result. */
    private static final class Outcome implements TrackLookup.ErrorListener {
        final List<Integer> codes = new ArrayList<>();
        /**
         * The count of 1 releases the waiting test on the first onResult; later calls only raise
         * results.
         */
        final CountDownLatch done = new CountDownLatch(1);
        LookupResult result;
        int results;

        /**
         * The callbacks are synchronized because they may run on a thread other than the test's.
         */
        @Override
        public synchronized void onResult(LookupResult result) {
            this.result = result;
            results++;
            done.countDown();
        }

        @Override
        public synchronized void onError(String message, int code) {
            // Every error must carry a message, but only its code is kept for the assertions.
            assertNotNull(message);
            codes.add(code);
        }
    }

    private static Outcome lookUp(String path, boolean cancelFirst) throws InterruptedException {
        Outcome outcome = new Outcome();
        TrackLookup lookup = new TrackLookup(path, outcome);
        if (cancelFirst) {
            // Cancelling before start is expected to give code -2 and a null result in the failure
            // test.
            lookup.cancel();
        }
        lookup.start();
        assertEquals(true, outcome.done.await(10, TimeUnit.SECONDS));
        // The extra 50 ms gives a late second onResult time to arrive, so the check below would
        // catch it.
        Thread.sleep(50);
        assertEquals(1, outcome.results);
        return outcome;
    }

    @Test
    public void readsTheTagOfAServedTrack() throws Exception {
        Outcome outcome = lookUp(server.put("/tagged.mp3",
                TestServer.taggedFile("The Artist", "The Album", "1999", 8), "audio/mpeg"), false);
        TrackInfo info = outcome.result.info;
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);
        // ID3v1 stores the genre as a number; index 8 in the standard genre list is "Jazz".
        assertEquals("Jazz", info.genre);
        assertEquals(List.of(), outcome.codes);
    }

    @Test
    public void aTrackWithoutTagGivesAResultWithoutInfo() throws Exception {
        // 300 zero bytes carry no ID3v1 tag, yet the lookup still reports a result, with null info
        // and no error.
        Outcome outcome = lookUp(server.put("/plain.mp3", new byte[300], "audio/mpeg"), false);
        assertNotNull(outcome.result);
        assertNull(outcome.result.info);
        assertEquals(List.of(), outcome.codes);
    }

    @Test
    public void readsTheTagOfAFileUrl() throws Exception {
        // A temporary local file exercises the file: URI path rather than HTTP.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), TestServer.taggedFile("Local", "Disk", "2001", 0));
        Outcome outcome = lookUp(file.toURI().toString(), false);
        assertEquals("Local", outcome.result.info.artist);
        assertEquals("Disk", outcome.result.info.album);
    }

    @Test
    public void failuresReportTheirCodeThenANullResult() throws Exception {
        Outcome missing = lookUp(server.url("/missing.mp3"), false);
        // The server answers 404 for this path, which the lookup is expected to report as code -3,
        // while the unreadable local file below gives -1.
        assertEquals(List.of(-3), missing.codes);
        assertNull(missing.result);

        Outcome unreadable = lookUp(new File("/nonexistent/track.mp3").toURI().toString(), false);
        assertEquals(List.of(-1), unreadable.codes);
        assertNull(unreadable.result);

        Outcome cancelled = lookUp(server.put("/tagged.mp3",
                TestServer.taggedFile("A", "B", "2000", 1), "audio/mpeg"), true);
        assertEquals(List.of(-2), cancelled.codes);
        assertNull(cancelled.result);
    }
}
