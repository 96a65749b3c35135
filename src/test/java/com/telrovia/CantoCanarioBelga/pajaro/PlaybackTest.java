/*
 * Robolectric tests that drive the playlist screen and its AudioService through Host and check
 * what the service and the views show. Each test calls launch() for a fresh Host and screen, acts
 * on a view, a row, a context menu or the options menu, then lets Host.settle run the main thread
 * and every started service before asserting. Time moves only through playFor, and each track
 * lasts Host.TRACK_MILLIS (2500 ms), so a playFor of that length ends the playing track. close
 * runs after every test and before every relaunch, so an earlier screen's receivers cannot act on
 * the next run.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrovia.CantoCanarioBelga.pajaro.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the extra keys put on hand-built service intents, as in EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.telrovia.CantoCanarioBelga.pajaro.extra.";

    /**
     * Replaced on each launch, since Host's constructor clears the static state that earlier runs
     * left.
     */
    private Host host;
    /**
     * Null while no screen is open, which close uses as its guard.
     */
    private Audio163506 screen;

    /** Launches the app afresh, as after a restart: the screen before it is closed first. */
    private void launch() throws Exception {
        // Close before building the new Host, so that the old screen is torn down against the
        // state it was set up with, before that state is cleared.
        close();
        host = new Host();
        screen = host.launch();
    }

    /** Closes the screen, so that its receivers hear no more. */
    @After
    public void close() {
        // Makes a second call do nothing, since a test may close and @After closes again; tests
        // that never launch skip it too.
        if (screen != null) {
            // Android's teardown order; settle then runs any service start the teardown issues.
            host.screen.pause().stop().destroy();
            host.settle();
            screen = null;
        }
    }

    @Test
    public void tappingARowPlaysItsTrackAndShowsIt() throws Exception {
        launch();
        tap(1);

        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals("Roll", host.audioService.getTitle());
        assertEquals("Roll", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        TextView rowState = (TextView) host.row(1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, rowState.getVisibility());
        assertEquals("Playing", rowState.getText().toString());
        assertEquals(View.GONE, host.row(0).findViewById(R.id.row_state).getVisibility());
        // The 2500 ms track is shown in whole seconds, so 2.5 s reads "0:02".
        assertEquals("0:02", text(R.id.time_total));
        host.playFor(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackAndMenuStopStops() throws Exception {
        launch();
        tap(2);
        // Playing 1000 ms first gives the later check that play resumes at 1000 ms or more.
        host.playFor(1000);

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Half a second on while paused, the time view is in its hidden phase.
        host.playFor(500);
        assertFalse("the time blinks while paused", shown(R.id.time_current));

        click(R.id.play);
        assertTrue(shown(R.id.time_current));
        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals("Bells", host.audioService.getTitle());
        assertTrue("resumed, not restarted", host.audioService.getPosition() >= 1000);
        assertTrue(shown(R.id.pause));

        // Stop is an options-menu item, not a view, so it is clicked through the shadow and
        // settled by hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(PlaybackState.Stopped, host.audioService.getState());
        assertFalse(host.audioService.hasTrack());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOnThisList() throws Exception {
        launch();
        tap(1);

        click(R.id.next);
        assertPlaying(2, "Bells");
        // Two steps back from index 2 reach index 0; with repeat off, a third step back stays
        // there.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0, "Trill");
        click(R.id.prev);
        assertPlaying(0, "Trill");
        assertEquals("Trill", text(R.id.track_title));

        // With repeat set to all, a step back from index 0 wraps to the last index, 4, and a step
        // on from it wraps to 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.prev);
        assertPlaying(4, "Aviary radio");
        click(R.id.next);
        assertPlaying(0, "Trill");
    }

    @Test
    public void beforeAnyPlayNextAndPreviousOnlyPickTheTrackThatPlayStarts() throws Exception {
        launch();
        Playlist list = host.audioService.getPlaylist();

        // Before any play the buttons move only the list's cursor: these four clicks leave it at
        // 1, no track is loaded and row 1 shows its state marker.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(1, list.getCurrentIndex());
        assertFalse(host.audioService.hasTrack());
        assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_state).getVisibility());

        click(R.id.play);
        assertPlaying(1, "Roll");
    }

    @Test
    public void withTheServiceOnAnotherListNextAndPreviousMoveOnlyTheCursor() throws Exception {
        launch();
        Playlist list = host.audioService.getPlaylist();
        // A second, one-track list registered with the service and played by an intent built by
        // hand, so that the service plays a list other than the screen's.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {"canary_bells.wav"}, new String[] {"Elsewhere"}, new String[] {""},
                        new String[] {"ASSET"})
                .build();
        AudioService.addPlaylist(other);
        Intent play = new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        host.start(play);
        host.settle();
        assertEquals("Elsewhere", host.audioService.getTitle());

        // The buttons now move the screen's list cursor only; the service stays on the other list
        // and the screen shows no track.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(other, host.audioService.getPlaylist());
        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals("Elsewhere", host.audioService.getTitle());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsRepeatModeSetByTheButton() throws Exception {
        launch();
        tap(3);
        // One track length ends track 3 and goes on to 4; a second one at the last track stops,
        // with repeat off.
        host.playFor(Host.TRACK_MILLIS);
        assertPlaying(4, "Aviary radio");
        assertEquals("Aviary radio", text(R.id.track_title));
        host.playFor(Host.TRACK_MILLIS);
        assertEquals("off: stops after the last track", PlaybackState.Stopped, host.audioService.getState());
        assertTrue(shown(R.id.play));

        // Each press of the button steps the repeat mode on: off, one track, all tracks, off, each
        // with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(1);
        host.playFor(Host.TRACK_MILLIS);
        assertPlaying(1, "Roll");
        // With repeat one, the ended track starts again from its beginning, so its position is
        // under 1000 ms.
        assertTrue("started again", host.audioService.getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(4);
        host.playFor(Host.TRACK_MILLIS);
        assertPlaying(0, "Trill");

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    }

    @Test
    public void shuffleGoesOnFromThePlayingTrackThroughEveryTrackOnceThenStops() throws Exception {
        launch();
        tap(2);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("Bells", host.audioService.getTitle());
        Set<String> played = new HashSet<>();
        // Five rounds of one track length each: five different titles means no track came twice
        // before playback stopped.
        for (int i = 0; i < 5; i++) {
            assertEquals(PlaybackState.Playing, host.audioService.getState());
            played.add(host.audioService.getTitle());
            host.playFor(Host.TRACK_MILLIS);
        }
        assertEquals(5, played.size());
        assertEquals(PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARelaunch() throws Exception {
        // Both settings are set, then a new Host and screen are built; the service and the options
        // menu must show them again.
        launch();
        click(R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        launch();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertTrue(menuChecked(R.id.shuffle_mode_on));
        assertTrue(menuChecked(R.id.repeat_mode_all));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        launch();
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertTrue(menuChecked(R.id.shuffle_mode_off));
        assertTrue(menuChecked(R.id.repeat_mode_single));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndStops() throws Exception {
        launch();
        // Makes the player fail to open the source of track 3, so the service stops and the title
        // shows the error string.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/canary/timbrado_song.mp3"),
                new IOException("unreachable"));
        tap(3);

        assertEquals(PlaybackState.Stopped, host.audioService.getState());
        assertEquals(screen.getString(R.string.error_playing_track, "Timbrado song"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() throws Exception {
        launch();
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length that Host gives every track.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());

        // A change from the user moves the player to 1200 ms and the time to "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.settle();
        assertEquals(1200, host.audioService.getPosition());
        assertEquals(1200, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));

        // A change not from the user is only a display update and leaves the player where it was.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, false);
        assertEquals(1200, host.audioService.getPosition());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsItsRow() throws Exception {
        launch();
        // As the assertions after each call show, group 14 plays the row, 16 pauses, 18 rewinds
        // and 17 stops; a row that is not playing offers no 16.
        host.choose(2, 14);
        assertPlaying(2, "Bells");
        assertNull("no pause on another row", host.item(1, 16));

        host.choose(2, 16);
        assertEquals(PlaybackState.Paused, host.audioService.getState());
        click(R.id.play);
        host.playFor(1500);
        host.choose(2, 18);
        // After 1500 ms of play the rewind entry brings the position back under 500 ms.
        assertTrue(host.audioService.getPosition() < 500);
        host.choose(2, 17);
        assertEquals(PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void playForAnUnknownListLoadsItThenPlaysTheTrack() throws Exception {
        launch();
        // No screen is left open and the new Host knows no playlists, so the service has never
        // seen this list.
        close();
        host = new Host();
        // The load intent goes inside the play intent as a PendingIntent, for the service to send
        // when it lacks the list.
        PendingIntent load = PendingIntent.getService(host.app, 1,
                Audio163506_PlaylistManager.createLoadIntent(host.app, "Audio163506_playlist.json"), 0);
        Intent play = new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio163506/playlist_0");
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load);

        host.start(play);
        // The play alone opens nothing; the service only sends the load, which peek shows without
        // taking it from the queue; settle then runs the load and the play it leads to.
        assertFalse(host.audioService.hasTrack());
        Intent sent = host.shadowApp.peekNextStartedService();
        assertEquals(Audio163506_PlaylistManager.ACTION_LOAD, sent.getAction());
        host.settle();
        assertPlaying(2, "Bells");
    }

    /**
     * State, list index and title are checked together, so a wrong track at the right index fails
     * too.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals(index, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title, host.audioService.getTitle());
    }

    private void tap(int row) {
        host.row(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private boolean menuChecked(int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Lets the screen set the checked states of the menu from the current modes before one is
        // read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
