package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of {@link AudioItem}s with a current track, a repeat mode and a shuffle mode.
 * <p>
 * A screen's list comes from its four resource arrays (files, titles, descriptions, types), read
 * by a {@link PlaylistExpander}. An entry of type {@code "playlist"} names an M3U file (an asset
 * under the list's folder, or an http(s) address) whose tracks take its place when the list is
 * expanded. A {@link PlaylistLoader} saves a list to a JSON file in the app's files and reads it
 * back.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** The screens set it on their expander; nothing reads it. */
    public enum LoadPolicy {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceTrigger {
        MANUAL,
        COMPLETION
    }

    /** The track types of the resource arrays (compared ignoring case). */
    static final String TYPE_PLAYLIST = "playlist";
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";

    /** Lists with the same id are the same list (see isSame). */
    public final String id;
    public String title;
    public String author;
    public String url;
    public String category;
    public String description;
    public String imageUrl;
    /** The folder in the app's assets that holds the list's asset tracks. */
    public String folder;
    /** The class name of the screen that owns the list. */
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index: setCurrentIndex ignores anything else, and fromJson adds the
     * items before it restores the index.
     */
    private int currentIndex = -1;
    /** True once shuffle() has put the items in a random order. */
    private boolean shuffled;

    Playlist(String id) {
        this.id = id;
    }

    /**
     * True when some entry of the resource arrays is a playlist to crawl.
     */
    static boolean canExpand(Context context, int typesResId, int filesResId) {
        // Records the application context, so expanders later built without a context can still
        // read asset M3U files.
        PlaylistExpander.remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array; the extra entries of the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistEntry(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Does nothing: a manager hands a list over only once it is loaded. */
    static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 means no current track; an index out of range is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first entry that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first entry with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An entry with a null uri never matches, even when uri is null.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the items in a random order. The current track moves to the front, so the tracks after
     * it are the rest of the list in random order.
     */
    public void shuffle() {
        // Taken before the shuffle, since the shuffle moves the current track to another index.
        AudioItem current = getCurrent();
        Collections.shuffle(items);
        if (current != null) {
            // Takes the current track out wherever the shuffle put it and puts it first. Without a
            // current track the index stays -1.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
        shuffled = true;
    }

    /**
     * Moves to the next track. When the current track ended and the repeat mode is ONE_TRACK, it
     * stays current. In SHUFFLE mode the list is walked in its shuffled order (shuffled first if it
     * is not yet), and a new order is drawn when ALL_TRACKS starts over.
     *
     * @return false when there is no next track (empty list, or the end of the list and the repeat
     * mode is not ALL_TRACKS); the current index is then left as it was.
     */
    public boolean advance(AdvanceTrigger trigger) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Setting shuffleMode alone doesn't reorder anything; the list is shuffled on the first
        // move after it.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        // With no current track, either direction starts at index 0.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // ONE_TRACK holds the track only when it ended; a MANUAL advance still moves on.
        if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex < size - 1) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new order for the next round, which doesn't start with the track just played.
                AudioItem last = items.get(currentIndex);
                Collections.shuffle(items);
                // With 3 tracks and C just played, the order [C, A, B] becomes [B, A, C]. A
                // one-track list plays the same track again.
                if (size > 1 && items.get(0) == last) {
                    Collections.swap(items, 0, size - 1);
                }
            }
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track (in the shuffled order in SHUFFLE mode). At the first track it
     * wraps to the last one with ALL_TRACKS.
     *
     * @return false when there is no previous track; the current index is then left as it was.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        return false;
    }

    /**
     * True when the other list is the same list (the same id), maybe another copy of it: one can
     * take the other's place.
     */
    public boolean isSame(Playlist other) {
        // A null id never matches, so lists without an id are never the same, not even one with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when the other list is this one, or the same list with the same tracks in the same
     * order.
     */
    public boolean isIdentical(Playlist other) {
        // Checked first, so a list with a null id is still identical to itself.
        if (other == this) {
            return true;
        }
        if (!isSame(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Order counts: a copy holding the same tracks in another shuffled order is not
            // identical.
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when o is this very object. */
    public boolean matches(Object o) {
        // Reference equality only, unlike isSame and isIdentical.
        return this == o;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static boolean isHttp(String s) {
        String lower = s.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The path in the app's assets of a file under a list's folder. */
    static String assetPath(String folder, String file) {
        // A null or empty folder leaves the file as it is; "rock" and "a.m3u" give "rock/a.m3u".
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        // The type is trimmed and compared ignoring case. A blank file is never a playlist entry.
        return TYPE_PLAYLIST.equalsIgnoreCase(trim(type)) && trim(file).length() > 0;
    }

    /**
     * Saves a playlist to a JSON file in the app's files (new PlaylistLoader(playlist), save) or
     * reads one back (new PlaylistLoader(), load, getPlaylist).
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to drop a load in progress. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (milliseconds since the epoch), set by load and save. */
        long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * save needs a playlist: toJson reads its fields.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. A file that is not a saved playlist ends in the FAILED state; a
         * file that can't be read throws (FileNotFoundException when it is missing).
         */
        void load(Context context, String filename) throws IOException {
            // Only a PENDING loader becomes RUNNING; a loader cancelled beforehand stays
            // CANCELLED.
            start();
            byte[] bytes;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    bytes = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Cancel is checked once, between reading and parsing. A cancelled load leaves
            // playlist and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // playlist and timestamp change only once both have parsed, so a failed load keeps
                // the earlier values.
                Playlist p = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** Writes the playlist with the current time as its timestamp, replacing the file. */
        void save(Context context, String filename) throws IOException {
            start();
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces a file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Set only after the write succeeded, to the same time that was written to the
                // file.
                timestamp = now;
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped, so callers of save handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist (or the one given to save); null when none was loaded. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        /** A cancel that came meanwhile is kept. */
        private void finish(LoaderState end) {
            // Only RUNNING moves on, so a cancel that arrives during the work is kept.
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json drops a key put with a null value, so null fields are absent from the file;
            // string() reads them back as null.
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("author", p.author);
            o.put("url", p.url);
            o.put("category", p.category);
            o.put("description", p.description);
            o.put("imageUrl", p.imageUrl);
            o.put("folder", p.folder);
            o.put("ownerClass", p.ownerClass);
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            // The order, the shuffled flag and the position are saved together, so a reloaded list
            // continues where it was.
            o.put("shuffled", p.shuffled);
            o.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("uri", item.uri);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                // Every item needs a source: name() on null throws.
                i.put("source", item.source.name());
                items.put(i);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist(string(o, "id"));
            p.title = string(o, "title");
            p.author = string(o, "author");
            p.url = string(o, "url");
            p.category = string(o, "category");
            p.description = string(o, "description");
            p.imageUrl = string(o, "imageUrl");
            p.folder = string(o, "folder");
            p.ownerClass = string(o, "ownerClass");
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.shuffled = o.getBoolean("shuffled");
            JSONArray items = o.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject i = items.getJSONObject(n);
                AudioItem item = new AudioItem(string(i, "title"), string(i, "description"),
                        string(i, "uri"), AudioItem.Source.valueOf(i.getString("source")));
                item.artist = string(i, "artist");
                item.album = string(i, "album");
                item.year = string(i, "year");
                p.items.add(item);
            }
            // Restored after the items are added. An index that no longer fits leaves the list
            // with no current track.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }

        /** A missing key (a null field when saved) reads as null. */
        private static String string(JSONObject o, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a playlist from a screen's resource arrays (withResources) or from arrays given to
     * expand, which crawls the entries of type "playlist". fileName is the list's id and the
     * folder of its asset tracks.
     */
    public static class PlaylistExpander {

        /**
         * The app's context, for reading asset M3U files. The managers create their expander
         * without a context, so the entry points that get one (the screens' expander, canExpand,
         * withResources) record the application context here.
         */
        private static volatile Context appContext;

        String fileName;
        String title;
        String author;
        String url;
        String category;
        String description;
        String imageUrl;
        String ownerClass;
        LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String id, String title) {
            this.fileName = id;
            this.title = title;
        }

        static void remember(Context context) {
            if (context != null) {
                Context app = context.getApplicationContext();
                // Falls back to the given context when it has no application context.
                appContext = app != null ? app : context;
            }
        }

        /** Adds the entries of the four resource arrays, as expand does. */
        PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int typesResId) {
            remember(context);
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track for each entry; an entry of type "playlist" is replaced by the tracks of
         * the M3U file it names. An M3U file that can't be read is left out; when nothing could be
         * added because of that, the expansion FAILED and getPlaylist returns null. Stops early
         * when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            boolean readFailed = false;
            // A cancel is checked before each entry. A cancelled expansion stays CANCELLED, and
            // getPlaylist still returns the tracks added before the cancel.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String file = trim(files[i]);
                // at() gives null past the end of a shorter array. A null type falls back on the
                // address in sourceOf.
                String type = at(types, i);
                if (isPlaylistEntry(type, file)) {
                    try {
                        crawl(file, at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // One unreadable M3U file doesn't stop the others; its tracks read before
                        // the error stay.
                        readFailed = true;
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), file,
                            sourceOf(type, file)));
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                // A failed M3U as the only entry gives FAILED. One plain track plus a failed M3U
                // gives FINISHED with one track.
                state = readFailed && items.isEmpty()
                        ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** A new playlist with this expander's fields and tracks; null when the expansion failed. */
        Playlist getPlaylist() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist(fileName);
            p.title = title;
            p.author = author;
            p.url = url;
            p.category = category;
            p.description = description;
            p.imageUrl = imageUrl;
            // The folder is always the list's id.
            p.folder = fileName;
            p.ownerClass = ownerClass;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The list holds the same AudioItem objects as the expander, so a change to one item
            // shows in both.
            p.items.addAll(items);
            return p;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        private static AudioItem.Source sourceOf(String type, String file) {
            String t = trim(type).toLowerCase(Locale.US);
            if (TYPE_LIVE.equals(t)) {
                return AudioItem.Source.LIVE;
            }
            if (TYPE_REMOTE.equals(t)) {
                return AudioItem.Source.REMOTE;
            }
            if (TYPE_ASSET.equals(t)) {
                return AudioItem.Source.ASSET;
            }
            return isHttp(file) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
        }

        /**
         * Reads the M3U file (an http(s) address, or an asset path under the folder) and adds its
         * tracks. "#EXTINF:length,title" gives the next track's title; a negative length marks a
         * live stream. Relative entries are taken relative to the M3U file.
         */
        private void crawl(String file, String description) throws IOException {
            InputStream in;
            URL base = null;
            String assetDir = "";
            if (isHttp(file)) {
                base = new URL(file);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new FileNotFoundException("No context to read asset " + file);
                }
                in = context.getAssets().open(assetPath(fileName, file));
                int slash = file.lastIndexOf('/');
                assetDir = slash >= 0 ? file.substring(0, slash + 1) : "";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String infoTitle = null;
                boolean live = false;
                String line;
                // A cancel stops the reading between lines; tracks already added stay.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        // The length is the part before the comma: "#EXTINF:-1,Radio" is live with
                        // the title "Radio", and "#EXTINF:215,Song" is not live. With no comma
                        // there is no title.
                        live = (comma >= 0 ? info.substring(0, comma) : info).trim().startsWith("-");
                        infoTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        String uri;
                        AudioItem.Source source;
                        if (isHttp(line)) {
                            uri = line;
                            // live only affects http entries; asset entries are always ASSET.
                            source = live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                        } else if (base != null) {
                            uri = new URL(base, line).toString();
                            source = live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                        } else {
                            uri = assetDir + line;
                            source = AudioItem.Source.ASSET;
                        }
                        String trackTitle = infoTitle;
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // Falls back on the last path segment; an address ending in "/" has
                            // none and uses the whole uri.
                            trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                            if (trackTitle.length() == 0) {
                                trackTitle = uri;
                            }
                        }
                        items.add(new AudioItem(trackTitle, description, uri, source));
                        // Reset, so an #EXTINF line applies only to the next track.
                        infoTitle = null;
                        live = false;
                    }
                }
            } finally {
                // Closing the reader closes the underlying stream.
                reader.close();
            }
        }
    }
}
