package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part under Robolectric, which records started and bound services but
 * runs none: it creates the app's services, hands their binders to the screens' bindService calls
 * and delivers each intent started with startService (or a PendingIntent) to its service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists bind requests among the started services; these are only ever bound. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Increases by one for each delivered intent, so every onStartCommand gets its own id,
     * starting at 1.
     */
    private int startId;

    Host() {
        // The process-wide singletons of one test must not reach the next one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheByName", null);
        ReflectionHelpers.setStaticField(Audio585900_PlaylistManager.class, "sharedPlaylist", null);
        ReflectionHelpers.setStaticField(Audio585904_PlaylistManager.class, "lastPlaylist", null);
        String prefix = "com.minemex.kevvo.farruko.darell.arcangel.nengoflow.audio.action.";
        // A bindService intent only reaches a binder when it matches a registered one, so each
        // action the screens bind AudioService with needs its own entry.
        bindable(AudioService.class, prefix + "START", prefix + "PLAY");
        // The cast makes the varargs array hold one null action rather than be null, so the cache
        // service is registered for an intent with no action.
        bindable(AudioCacheService.class, (String) null);
        // These match the bind requests by filterEquals; run skips them instead of delivering them
        // to onStartCommand.
        bindOnly.add(new Intent(prefix + "START", null, app, AudioService.class));
        bindOnly.add(new Intent(null, null, app, AudioCacheService.class));
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // The binder comes from the same instance that run later gives started intents to.
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // There is one instance per service class, as the host keeps one running service per
        // component.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers the started intents, lets the intent services and the main looper finish what they
     * were given, and goes on until nothing new was started.
     */
    Host run() {
        // Work posted during the screen's setup runs first, so the services it starts are in the
        // list below.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Each call takes one intent off the list, so intents started while one is delivered are
        // picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindOnly(intent)) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService hands the intent to its own worker looper; idling that
                    // looper finishes onHandleIntent before the next intent.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Broadcasts and callbacks posted by the service run here and may start more services.
            ShadowLooper.idleMainLooper();
        }
        return this;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals compares action, data, type, class and categories, not extras.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** A track of a saved playlist, in the JSON of Playlist.PlaylistLoader. */
    static String track(String title, String description, String uri, String source) {
        // The values go in unescaped, so they must hold no quote or backslash.
        return "{\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"uri\":\"" + uri
                + "\",\"source\":\"" + source + "\"}";
    }

    /** Writes the screen's saved playlist, made now, which the screen loads at start as fresh. */
    void savePlaylist(Class<?> screen, String... tracks) throws IOException {
        // Audio585900 gets "Audio585900/playlist_0"; every other screen gets "<name>/playlist_1".
        String id = screen.getSimpleName() + (screen == Audio585900.class ? "/playlist_0" : "/playlist_1");
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"" + id
                + "\",\"folder\":\"" + id + "\",\"ownerClass\":\"" + screen.getName()
                + "\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"shuffled\":false"
                + ",\"currentIndex\":-1,\"items\":[" + String.join(",", tracks) + "]}}";
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file; for example
        // "Audio585900_playlist.json", the name JoinTest reads back.
        try (OutputStream out = app.openFileOutput(screen.getSimpleName() + "_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Ends the services as the host does when the process goes. */
    void destroy() {
        // Each created service is destroyed once; the clear makes a second destroy do nothing.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
