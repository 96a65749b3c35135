/*
 * Exercises the playlist manager service and the Playlist model under Robolectric. Each manager
 * test builds a request intent, runs it to completion through run or cancelThenRun, and then reads
 * the local broadcasts it produced as a compact string from events(). The receiver registered
 * before each test collects every matching broadcast into sent, and events() drains that list into
 * got so a test can also check extras in arrival order. The save, write, text and read helpers
 * work on the JSON playlist file directly, so a test can age, corrupt or inspect it. Screen tests
 * go through Host, whose launch() returns the screen and whose audioService is checked for what
 * plays.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import static com.telrovia.CantoCanarioBelga.pajaro.Audio163506_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * File name given in every request; text() and write() resolve it in the app's files
     * directory, so the tests and the manager touch the same file.
     */
    private static final String FILE = "Audio163506_playlist.json";
    /**
     * Playlist id given to every built list and expected back in PLAYLIST_ID extras.
     */
    private static final String ID = "Audio163506/playlist_0";
    /**
     * One day in milliseconds; load tests date files 60000 ms on either side of it to land just
     * inside or just outside the age limit.
     */
    private static final long DAY = 86400000L;

    /**
     * Filled by the receiver on the main looper, so a broadcast shows up here only after the
     * looper has been idled, as run() and cancelThenRun() do.
     */
    private final List<Intent> sent = new ArrayList<>();
    /** The broadcasts that the last events() told. */
    private List<Intent> got;
    /**
     * A fresh host per test, so each test starts with its own app and files directory.
     */
    private Host host;

    @Before
    public void listen() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these five actions pass the filter; no other broadcast appears in an events()
        // string.
        for (String action : new String[] {PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only a filter that lists it, so adding the
        // default category keeps broadcasts marked with CATEGORY_DEFAULT from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandWithSaveSendsExpandedThenSavedWritesTheFileAndTellsAudioService() throws Exception {
        // An empty list with the same id and title; the expand fills in the five resource tracks
        // and keeps the id and title, as the checks below show.
        Audio163506_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Canary").build());
        // expand() asks for a save after expanding, which is why SAVED follows EXPANDED.
        run(expand());

        assertEquals("EXPANDED SAVED", events());
        // got keeps arrival order, so index 0 is the EXPANDED broadcast and index 1 the SAVED one.
        assertEquals(ID, got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(FILE, got.get(1).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, readStatus(host.app));
        Playlist expanded = Audio163506_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.playlistId);
        assertEquals("Canary", expanded.title);
        assertEquals(titles(), titles(expanded));
        // read() parses the written file, which shows the save stored the expanded tracks and not
        // the empty list set above.
        assertEquals(titles(), titles(read()));
        // AudioService plays the expanded list that a PLAY names.
        assertPlays(ID, 1, "Roll");

        // With no current list there is nothing to expand into, so the manager broadcasts ERROR
        // with status ERROR_EXPANDING instead of EXPANDED.
        Audio163506_PlaylistManager.setCurrentPlaylist(null);
        run(expand());
        assertEquals("ERROR/ERROR_EXPANDING", events());
    }

    @Test
    public void saveWritesTheCurrentListWithTheSaveTimeOrReportsAnError() throws Exception {
        Audio163506_PlaylistManager.setCurrentPlaylist(tracks());
        // Taken before the request, so the stored timestamp must fall between this and the time
        // read after the save.
        long before = System.currentTimeMillis();
        run(request(ACTION_SAVE));

        assertEquals("SAVED", events());
        assertEquals(FILE, got.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, readStatus(host.app));
        long timestamp = new JSONObject(text()).getLong("timestamp");
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        assertEquals(titles(), titles(read()));

        // A save with no current list broadcasts ERROR_SAVING and also records it as the status.
        Audio163506_PlaylistManager.setCurrentPlaylist(null);
        run(request(ACTION_SAVE));
        assertEquals("ERROR/ERROR_SAVING", events());
        assertEquals(LoadStatus.ERROR_SAVING, readStatus(host.app));
    }

    @Test
    public void loadOfAFreshFileSendsLoadedAndHandsTheListOn() throws Exception {
        // Dated one minute less than a day ago, just inside the age limit, so the load counts as
        // FRESH.
        save(tracks(), System.currentTimeMillis() - DAY + 60000);
        run(request(ACTION_LOAD));

        assertEquals("LOADED", events());
        assertEquals(FILE, got.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(ID, got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, readStatus(host.app));
        assertEquals(titles(), titles(Audio163506_PlaylistManager.getCurrentPlaylist()));
        // Index 2 of the loaded list must be the third resource title; the audio service finds the
        // list by its id.
        assertPlays(ID, 2, "Bells");
    }

    @Test
    public void loadReportsStaleMissingAndBadFilesAsNotLoaded() throws Exception {
        // Kept so assertSame can show that the failed loads below leave the current list in place.
        Playlist before = tracks();
        Audio163506_PlaylistManager.setCurrentPlaylist(before);
        // One minute past the day limit: stale.
        save(tracks(), System.currentTimeMillis() - DAY - 60000);
        run(request(ACTION_LOAD));
        // One minute in the future is also stale, so the age check bounds both sides of now.
        save(tracks(), System.currentTimeMillis() + 60000);
        run(request(ACTION_LOAD));
        assertEquals("NOT_LOADED/STALE NOT_LOADED/STALE", events());
        assertEquals(FILE, got.get(0).getStringExtra(EXTRA_FILENAME));
        assertSame(before, Audio163506_PlaylistManager.getCurrentPlaylist());
        assertEquals(LoadStatus.STALE, readStatus(host.app));

        // The load intent for others sets no age limit.
        run(createLoadIntent(host.app, FILE));
        // The file dated a minute ahead is still in place, and the intent from createLoadIntent
        // loads it all the same.
        assertEquals("LOADED", events());

        // The timestamp is far past the limit, yet the report is ERROR_LOADING rather than STALE,
        // because "items" holds a number where a list is expected.
        write("{\"timestamp\": 1, \"playlist\": {\"items\": 3}}");
        run(request(ACTION_LOAD));
        // With the file deleted, the next load reports NOT_FOUND.
        assertTrue(new File(host.app.getFilesDir(), FILE).delete());
        run(request(ACTION_LOAD));
        run(request(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""));
        // Events come in request order: the malformed file, the deleted file, then the request
        // whose file name extra was overwritten, which is reported as ERROR rather than
        // NOT_LOADED.
        assertEquals("NOT_LOADED/ERROR_LOADING NOT_LOADED/NOT_FOUND ERROR/ERROR_LOADING", events());
    }

    @Test
    public void cancelBeforeLoadOrExpandMakesThemReportCancelled() throws Exception {
        // Dated now, so only the cancel can keep this file from loading.
        save(tracks(), System.currentTimeMillis());
        Audio163506_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Canary").build());
        // The cancel reaches onStartCommand after create() but before handleIntent(), so the
        // queued load already sees it when it runs.
        cancelThenRun(request(ACTION_LOAD));
        assertEquals("ERROR/CANCELLED_LOADING", events());
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(host.app));
        // The empty list set above is still current with size 0: the cancelled load replaced
        // nothing.
        assertEquals(0, Audio163506_PlaylistManager.getCurrentPlaylist().size());

        cancelThenRun(expand());
        assertEquals("ERROR/CANCELLED_EXPANDING", events());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // A cancelled expand leaves the list empty as well.
        assertEquals(0, Audio163506_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void advanceStopsRepeatsOrWrapsByTheRepeatMode() {
        // A new list with the default repeat mode: a manual advance succeeds onto index 0, and
        // previous() stays at 0.
        Playlist list = tracks();
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        // At the last index, 4, neither a completed track nor a manual skip moves on; both return
        // false and the index stays 4.
        list.setCurrentIndex(4);
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, list.getCurrentIndex());

        // ONE_TRACK repeats only on completion: 2 stays 2, while a manual advance still moves from
        // 2 to 3.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completing index 4 goes to 0, and previous() from 0 goes
        // back to 4.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(4);
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsAPermutationFromTheCurrentTrackThatAdvanceAndPreviousFollow() {
        Playlist list = tracks();
        list.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        list.setCurrentIndex(3);
        // The order is built from current index 3, so it must start with 3.
        list.shuffle();
        // A copy of the order as it stood right after shuffle(), used as the expected sequence.
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        assertEquals(5, order.size());
        // With size 5 and the set equal to {0..4}, each index appears exactly once, so the order
        // is a permutation.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), new TreeSet<>(order));
        assertEquals(3, (int) order.get(0));
        // Manual advances visit positions 1 to 4 of the order; a further advance fails because no
        // repeat mode is set.
        for (int i = 1; i < 5; i++) {
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(order.get(i), (Integer) list.getCurrentIndex());
        }
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        // previous() walks the same order back from position 3 to position 0.
        for (int i = 3; i >= 0; i--) {
            list.previous();
            assertEquals(order.get(i), (Integer) list.getCurrentIndex());
        }

        // A shuffled list without an order makes one from its current track.
        list.shuffleOrder = null;
        // With the order cleared and the current track at 2, the next advance rebuilds the order
        // from 2 and moves to its second entry.
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, (int) list.shuffleOrder.get(0));
        assertEquals(list.shuffleOrder.get(1), (Integer) list.getCurrentIndex());
    }

    @Test
    public void launchShowsTheTitleAndTheTracksThatTheManagerFoundNoneOfThenExpandedAndSaved() throws Exception {
        // No saved file exists, so the manager reports NOT_FOUND, and the screen then expands the
        // list from resources and saves it.
        Audio163506 screen = host.launch();

        assertEquals("NOT_LOADED/NOT_FOUND EXPANDED SAVED", events());
        assertEquals("Canary Songs", screen.getTitle().toString());
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio163506_track_descriptions);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Five rows, each showing the title and description at the same index of the resource
        // arrays.
        assertEquals(5, list.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles().get(i), text(host.row(i), R.id.row_title));
            assertEquals(descriptions[i], text(host.row(i), R.id.row_description));
        }
        // Nothing has been played yet, so the track title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(titles(), titles(read()));
        assertEquals(LoadStatus.SAVED, readStatus(host.app));
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshReexpandsWithTheSpinnerShownUntilExpanded() throws Exception {
        // A saved list of two tracks, the second of which plays; it stands third in the new list.
        save(new Playlist.PlaylistBuilder(ID, "Mine").addTracks(new String[] {"canary_trill.wav", "canary_bells.wav"},
                new String[] {"Mine A", "Mine B"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build(),
                System.currentTimeMillis());
        // Launch loads the two-track file saved above.
        Audio163506 screen = host.launch();
        // Row 1 is "Mine B", which plays canary_bells.wav.
        host.row(1).performClick();
        host.playFor(100);
        // Drains the broadcasts from the launch so that only the refresh's broadcasts are checked
        // below.
        events();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item has no action view when idle; clicking it sets one, the spinner, until
        // the expand finishes.
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // Lets the manager run and its broadcasts arrive, after which the spinner is gone again.
        host.settle();
        assertEquals("EXPANDED SAVED", events());
        assertNull(refresh.getActionView());
        // The refreshed list goes on from the track that plays, marked in its new row.
        assertSame(Audio163506_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
        assertEquals("Bells", host.audioService.getCurrentItem().title);
        // The old row is no longer marked; the state label moves to row 2, where the playing track
        // now stands.
        assertEquals(View.GONE, host.row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals("Playing", text(host.row(2), R.id.row_state));
        // Playing for a full track length runs past the end of the current track into the next
        // one, and playback continues.
        host.playFor(Host.TRACK_MILLIS);
        assertEquals("Timbrado song", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void stopSavesAndRestartReloadsWithinADayOrReexpandsAfterAnExpand() throws Exception {
        // Launch has already saved; the file is deleted so that only the save made on stop can
        // recreate it.
        host.launch();
        events();
        assertTrue(new File(host.app.getFilesDir(), FILE).delete());
        host.screen.stop();
        host.settle();
        assertEquals("SAVED", events());
        assertEquals(titles(), titles(read()));

        // The file saved on stop is fresh, so the restart loads it (LOADED) and then saves again.
        host.screen.restart();
        host.settle();
        assertEquals("LOADED SAVED", events());
        Playlist loaded = Audio163506_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(), titles(loaded));
        // The audio service holds the very list instance that was loaded.
        assertSame(loaded, host.audioService.getPlaylist());

        host.screen.stop();
        host.settle();
        // SAVED comes from the stop; the expand that follows has saving turned off, so it sends
        // only EXPANDED.
        run(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        assertEquals("SAVED EXPANDED", events());
        host.screen.restart();
        host.settle();
        // After an expand, the restart expands again instead of loading the saved file.
        assertEquals("EXPANDED SAVED", events());
    }

    /**
     * Every request names FILE, so the manager uses the same file as the helpers.
     */
    private Intent request(String action) {
        return new Intent(action, null, host.app, Audio163506_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    /**
     * Resource array ids for the four per-track fields, in the order that tracks() passes them to
     * addTracks, so the two lists match.
     */
    private Intent expand() {
        return request(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio163506_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio163506_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio163506_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio163506_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * handleIntent() runs the request synchronously on the test thread; idling the main looper
     * then delivers the broadcasts that LocalBroadcastManager queued, so that events() can see
     * them.
     */
    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio163506_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service first, so the cancel can arrive before the request is handled.
     */
    private void cancelThenRun(Intent intent) {
        IntentServiceController<Audio163506_PlaylistManager> service =
                Robolectric.buildIntentService(Audio163506_PlaylistManager.class, intent).create();
        // The cancel goes through onStartCommand, as a second start would, with flags 0 and start
        // id 1.
        service.get().onStartCommand(request(ACTION_CANCEL), 0, 1);
        service.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent since the last call, as ACTION or ACTION/STATUS. */
    private String events() {
        // Greedy patterns strip everything up to the last "PLAYLIST_" and up to "broadcast."; for
        // example an action ending in broadcast.ERROR with status ERROR_SAVING becomes
        // "ERROR/ERROR_SAVING".
        StringBuilder text = new StringBuilder();
        for (Intent intent : sent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            text.append(text.length() > 0 ? " " : "")
                    .append(intent.getAction().replaceFirst(".*PLAYLIST_", "").replaceFirst(".*broadcast\\.", ""))
                    .append(status != null ? "/" + status : "");
        }
        String events = text.toString();
        // Snapshot taken before clearing, so a test can read the extras of the intents that were
        // just described.
        got = new ArrayList<>(sent);
        sent.clear();
        return events;
    }

    /**
     * Sends a play request straight to the audio service, naming the list by id and the track by
     * index, then checks that the service holds the full list with that title current.
     */
    private void assertPlays(String playlistId, int index, String title) {
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.telrovia.CantoCanarioBelga.pajaro.extra.TRACK_INDEX", index), 0, 1);
        assertEquals(playlistId, host.audioService.getPlaylist().playlistId);
        assertEquals(titles(), titles(host.audioService.getPlaylist()));
        assertEquals(title, host.audioService.getCurrentItem().title);
    }

    /**
     * The five tracks from the resource arrays under ID and the title "Canary", the same content
     * an expand produces.
     */
    private Playlist tracks() {
        Resources res = host.app.getResources();
        return new Playlist.PlaylistBuilder(ID, "Canary").addTracks(
                res.getStringArray(R.array.Audio163506_track_files), res.getStringArray(R.array.Audio163506_track_titles),
                res.getStringArray(R.array.Audio163506_track_descriptions), res.getStringArray(R.array.Audio163506_track_types))
                .build();
    }

    private List<String> titles() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio163506_track_titles));
    }

    private static List<String> titles(Playlist list) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : list.items) {
            titles.add(item.title);
        }
        return titles;
    }

    /** The list in the saved file, read as the screen's manager reads it. */
    private Playlist read() throws Exception {
        // Loads and parses the file into a PlaylistFile, then builds a Playlist from it with the
        // app context.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return new Playlist(file, host.app);
    }

    /** Saves the list, then dates the file at timestamp. */
    private void save(Playlist list, long timestamp) throws Exception {
        // Writes the list through PlaylistFile, then rewrites the whole file with only its
        // "timestamp" field replaced.
        new Playlist.PlaylistFile(list).save(host.app, FILE);
        write(new JSONObject(text()).put("timestamp", timestamp).toString());
    }

    private String text() throws Exception {
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
