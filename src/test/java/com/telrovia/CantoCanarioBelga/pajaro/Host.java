package com.telrovia.CantoCanarioBelga.pajaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * The host's part, which Android does and Robolectric does not: runs the services that the app
 * starts and binds with their real classes, gives bound screens the services' own binders, tells
 * the media player about every track and runs background tasks in turn on the main thread. Used by
 * the start (StartApp) and by the tests.
 */
final class Host {

    /** The length that ShadowMediaPlayer gives every track. */
    static final int TRACK_MILLIS = 2500;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio163506> screen;

    Host() throws ReflectiveOperationException {
        // Static state of an earlier run in this JVM.
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audio163506_PlaylistManager.class, "currentPlaylist");
        // The broadcast manager too: the receivers of earlier screens would hear this run.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        java.util.Map<?, ?> playlists = (java.util.Map<?, ?>) staticField(AudioService.class, "playlists").get(null);
        playlists.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Launches the screen, as the launcher does, and runs what it starts. */
    Audio163506 launch() {
        screen = Robolectric.buildActivity(Audio163506.class).setup();
        settle();
        return screen.get();
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        throw new AssertionError("the services went on starting each other");
    }

    /** Hands a started intent to its service, as Android does. */
    void start(Intent intent) {
        String className = intent.getComponent().getClassName();
        String action = intent.getAction();
        // Robolectric lists the screen's binds among the started services, and a bind starts
        // nothing: START is AudioService's bind, no action AudioCacheService's.
        if (className.equals(AudioService.class.getName())) {
            if (!action.endsWith(".action.START")) {
                audioService.onStartCommand(intent, 0, 1);
            }
        } else if (className.equals(AudioCacheService.class.getName())) {
            if (action != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else {
            try {
                Class<? extends IntentService> serviceClass = Class.forName(className).asSubclass(IntentService.class);
                Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row of the track at index, scrolled into view. */
    View row(int index) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The entry of the group in the track's context menu (a long press on its row), or null. */
    MenuItem item(int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen.get());
        row(index).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                return menu.getItem(k);
            }
        }
        return null;
    }

    /** Picks that entry, as a user does. */
    void pick(int index, int group) {
        MenuItem item = item(index, group);
        if (item == null) {
            throw new AssertionError("row " + index + " offers no entry of group " + group);
        }
        screen.get().onContextItemSelected(item);
    }

    /** Picks that entry and runs what it starts. */
    void choose(int index, int group) {
        pick(index, group);
        settle();
    }

    /** Advances the clock, as when a track plays on, and runs what that starts. */
    void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private static Field staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        staticField(owner, name).set(null, null);
    }
}
