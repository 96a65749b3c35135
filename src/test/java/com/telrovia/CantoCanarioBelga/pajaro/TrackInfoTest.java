/*
 * Tests the row context actions of the screen (track info, setting a sound, sharing) and the share
 * menu item under Robolectric. Each test first prepares what the screen will meet: metadata
 * shadows, a local HttpServer, the storage state, permissions and app ops, or a saved playlist. It
 * then launches through Host and picks actions with host.choose(row, id). The helpers inspect the
 * latest dialog, toast, started intent or content-resolver insert. The class-wide property is set
 * before any test and cleared after all of them.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Context item ids, as passed to host.choose and host.item.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int INFO = 6;

    private Host host;
    private Audio163506 screen;
    /**
     * Started only by serve() and stopped in tearDown().
     */
    private HttpServer server;
    /**
     * User-Agent of each request the server received; its size counts the requests.
     */
    private final List<String> agents = new ArrayList<>();

    /**
     * Robolectric's stand-in MediaStore refuses _data as Android 10+ does for apps on scoped
     * storage; this app targets SDK 28 and keeps legacy storage, so the plain resolver stands in.
     */
    @BeforeClass
    public static void legacyMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Cleared so that later test classes in the same JVM get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Only tests that call serve() have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsABundledTracksTagsOrElseItsTitle() throws Exception {
        // An asset's descriptor is the whole package: its tags are found at the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Keyed by the trill asset's offset, so the screen's retriever lookup for that asset finds
        // the tags added below.
        DataSource trill;
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("canary_trill.wav")) {
            trill = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
        // Tags are registered before launch, so they are in place when info is first asked for.
        ShadowMediaMetadataRetriever.addMetadata(trill, MediaMetadataRetriever.METADATA_KEY_TITLE, "Golden trill");
        ShadowMediaMetadataRetriever.addMetadata(trill, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Belgian canary");
        ShadowMediaMetadataRetriever.addMetadata(trill, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Aviary");
        ShadowMediaMetadataRetriever.addMetadata(trill, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        screen = host.launch();

        host.choose(0, INFO);
        assertEquals("Golden trill", shown(R.id.title_text));
        assertEquals("Belgian canary", shown(R.id.artist_text));
        assertEquals("Aviary", shown(R.id.album_text));
        assertEquals("2021", shown(R.id.year_text));
        // The description comes from the row's entry in the track descriptions array, not from the
        // tags.
        assertEquals("A fast rising trill", shown(R.id.description_text));

        closeInfo();
        // Row 1 has no tags: the title falls back to the track title "Roll", and the artist and
        // year sections are hidden.
        host.choose(1, INFO);
        assertEquals("Roll", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void trackInfoForALiveStreamShowsTheServersStats() throws Exception {
        // The first, third, fourth, fifth and sixth comma fields become listeners, peak, maximum,
        // unique and bitrate; the title joins the track title with the icy-name header.
        launchWith(serve("<html><body>3,1,9,50,5,128,Song, live</body></html>"));

        host.choose(2, INFO);
        String nl = System.lineSeparator();
        assertEquals("Aviary radio" + nl + nl + "Aviary FM", shown(R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        // The status page was requested with a User-Agent starting with "Mozilla".
        assertTrue(agents.get(0).startsWith("Mozilla"));
        // A page that parses leaves lastBadHtml unset.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void anUnreadableServerIsRememberedAndNotAskedAgain() throws Exception {
        // A body without the comma fields cannot be read, so the screen keeps its URL in
        // lastBadHtml and shows only the title.
        String url = serve("<html><body>Server busy</body></html>");
        launchWith(url);

        host.choose(2, INFO);
        assertEquals(url, screen.lastBadHtml);
        assertEquals("Aviary radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));

        closeInfo();
        host.choose(2, INFO);
        // The second info request is answered without contacting the server again: only one
        // request was recorded.
        assertEquals(1, agents.size());
        assertEquals("Aviary radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedOrReadIsReportedByToast() throws Exception {
        // The saved list puts missing.wav in row 1; the live URL is never used here.
        launchWith("http://127.0.0.1:1/");

        host.choose(1, INFO);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // On failure the progress dialog does not remain, and a toast is shown instead.
        assertNull(shadowOf(screen).getDialogById(Audio163506.DIALOG_GETTING_TRACK_INFO));

        ShadowToast.reset();
        // Every descriptor maps to the same source, so the retriever throws for row 0's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "any asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("any asset"), new RuntimeException("unreadable"));
        host.choose(0, INFO);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(Audio163506.DIALOG_GETTING_TRACK_INFO));
        assertNull(shadowOf(screen).getDialogById(Audio163506.DIALOG_TRACK_INFO));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmMakesTheTrackTheDefaultSound() throws Exception {
        // Storage is mounted and both permissions are granted, so no prompt stands between the
        // choice and the insert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch();

        // Three different rows with three sound types; the inserts come back in this order.
        host.choose(0, RINGTONE);
        host.choose(1, NOTIFICATION);
        host.choose(2, ALARM);

        List<InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
        assertEquals(3, inserts.size());
        assertSound(inserts.get(0), RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "canary_trill.wav");
        assertSound(inserts.get(1), RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "canary_roll.wav");
        assertSound(inserts.get(2), RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "canary_bells.wav");
    }

    @Test
    public void aSoundWaitsForTheWriteSettingsAndStoragePermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op in error, the screen first asks to open the system
        // settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Makes the screen show its storage rationale dialog before it requests the permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen = host.launch();
        ShadowActivity shadowScreen = shadowOf(screen);

        // The user comes back from the settings page without granting: nothing is set.
        host.choose(1, NOTIFICATION);
        confirm(R.string.write_settings_permission_request);
        Intent settingsPage = shadowScreen.getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settingsPage.getAction());
        // Coming back cancelled with the op still in error closes the dialog and sets nothing.
        shadowScreen.receiveResult(settingsPage, Activity.RESULT_CANCELED, null);
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Granted: then the storage permission, after its rationale.
        host.choose(1, NOTIFICATION);
        confirm(R.string.write_settings_permission_request);
        settingsPage = shadowScreen.getNextStartedActivityForResult().intent;
        // The op is allowed before the result arrives, so the screen's check after returning
        // passes.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowScreen.receiveResult(settingsPage, Activity.RESULT_OK, null);
        host.settle();
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowScreen.getLastRequestedPermission();
        // The permission request is made with the chosen item id as its request code.
        assertEquals(NOTIFICATION, request.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)
                .toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void liveStreamsAndDevicesWithoutPhoneOrStorageAreRefusedByToast() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Read-only storage counts as no external storage, so the toast names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        screen = host.launch();

        host.choose(0, NOTIFICATION);
        assertEquals("There is no external storage to save the " + screen.getString(R.string.notification_sound),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 of the default list is a live stream, which can't become a sound.
        host.choose(4, ALARM);
        assertEquals("A live stream can't be set as the " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());

        // The phone goes while the menu is open; a menu opened afterwards offers no ringtone.
        MenuItem ringtone = host.item(0, RINGTONE);
        // The phone type is changed after the menu item was obtained, so the selection itself must
        // detect the missing phone.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        host.settle();
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        assertNull(host.item(0, RINGTONE));

        // None of the refused actions inserted media or set a default sound.
        assertTrue(shadowOf(screen.getContentResolver()).getInsertStatements().isEmpty());
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void shareSendsTheTrackOrTheAppName() throws Exception {
        screen = host.launch();

        // With nothing playing, the share item sends the app name; a live row's share adds its
        // stream URL; once row 0 plays, the share names that track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Canary Songs", sharedText());

        host.choose(4, SHARE);
        assertEquals("Listening to Aviary radio http://stream.example.com:8000/", sharedText());

        host.row(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Trill", sharedText());
    }

    /**
     * Checks that the insert targets the external audio table with the given type flag set and the
     * music flag clear, that DATA names a copy with the asset's file name and byte length, and
     * that the default for that type points into the external audio table.
     */
    private void assertSound(InsertStatement insert, int type, String flag, String asset) throws IOException {
        ContentValues values = insert.getContentValues();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertTrue(values.getAsBoolean(flag));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(asset, copy.getName());
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(asset)) {
            assertEquals(afd.getLength(), copy.length());
        }
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, type).toString()
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    /** Saves the list the screen loads at launch: an asset, a missing asset and a live stream. */
    private void launchWith(String liveUrl) throws IOException {
        // Uses the playlist id and file name that the screen uses, so that launch loads this list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio163506/playlist_0", null);
        builder.ownerClassName = Audio163506.class.getName();
        builder.addTracks(new String[] { "canary_trill.wav", "missing.wav", liveUrl },
                new String[] { "Trill", "Lost", "Aviary radio" }, new String[] { "", "", "" },
                new String[] { "ASSET", "ASSET", "LIVE" });
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio163506_playlist.json");
        screen = host.launch();
    }

    /** Serves body as the status page of a server named Aviary FM; returns the stream's URL. */
    private String serve(String body) throws IOException {
        // Port 0 lets the system choose a free port, which the returned URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen asks for /7.html under the stream URL; each request records its User-Agent
        // and gets an icy-name header.
        server.createContext("/7.html", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.getResponseHeaders().add("icy-name", "Aviary FM");
            // body.length() is the byte count because ISO-8859-1 writes each character of these
            // ASCII bodies as one byte.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes("ISO-8859-1"));
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this process's uid and the app's package.
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Presses OK on the latest dialog, which must ask the given question. */
    private void confirm(int message) {
        // The cast fails if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Presses OK. Robolectric prepares a managed dialog only when it creates it: remove it too. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(Audio163506.DIALOG_TRACK_INFO);
    }

    /** The text of a section of the showing dialog, or null when the section is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // A missing id makes findViewById return null and the visibility read throw.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call checks the next share that was
        // started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
