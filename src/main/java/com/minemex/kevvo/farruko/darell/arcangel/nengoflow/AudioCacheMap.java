package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a map from track URI to CacheItem, holding at most `capacity` items. When
 * a new item pushes the map over its capacity, the oldest item is dropped and its file deleted;
 * the deleteListener hears the outcome. Every status change is reported to the statusListener.
 * Its methods lock the map while they use its items, since the map is read by background tasks
 * and written to file by the saver.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean mediaFilesDeleted);
    }

    /**
     * Capacity 0: any item put in is evicted right after its insertion, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public PlaybackSession.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order, not access order: the eldest is the first uri put in, and putting an
     * existing uri again keeps its place. With capacity 3, the fourth new uri drops the first one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after every put, so at most one item is dropped per insertion.
            if (size() <= AudioCacheMap.this.capacity)
                return false;
            // The file is deleted by a background task; eviction does not wait for it.
            deleteEvictedFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteEvictedFile(final String uri, final String path) {
        // No task runs for an empty path or a file already gone, and the deleteListener then hears
        // nothing.
        if (path == null || path.length() <= 0 || !new File(path).exists())
            return;
        new MediaFilesDeleter(new MediaFilesDeleter.Listener() {
            @Override
            public void onCompleted(boolean mediaFilesDeleted) {
                // Read when the deletion ends, so the listener set at that time is the one told.
                DeleteListener l = AudioCacheMap.this.deleteListener;
                if (l != null)
                    l.onDeleted(uri, path, mediaFilesDeleted);
            }
        }).execute(path);
    }

    /**
     * The cache directory, in the app's folder on the external storage.
     */
    public String getDirectory() {
        String pkg = AudioCacheMap.class.getName();
        // The class's package: for "a.b.AudioCacheMap" this gives "a.b".
        pkg = pkg.substring(0, pkg.lastIndexOf('.'));
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + pkg + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * Copies the items of the other map into this one. An item of the other map replaces ours,
     * except that an available item here is not replaced by one that is not available.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        // The other map is read under its own lock and this one written under ours; the two locks
        // are never held together, so two maps merging into each other can't deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                entries.add(new AbstractMap.SimpleEntry<>(e.getKey(), new CacheItem(e.getValue())));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem mine = this.items.get(e.getKey());
                // A downloaded item here survives an incoming copy of the same uri that is not
                // downloaded; any other incoming item wins.
                if (mine != null && mine.available && !e.getValue().available)
                    continue;
                // A new uri can push the map over capacity and evict its oldest item.
                this.items.put(e.getKey(), e.getValue());
            }
        }
    }

    public synchronized boolean isReady(String uri) {
        // True for any known item whatever its status; a null uri is never ready.
        return uri != null && this.items.containsKey(uri);
    }

    /** True when the item's file has been downloaded and is available. */
    public synchronized boolean hasItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.available;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // Never null: an unknown uri gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = this.items.get(uri);
        // "" for an unknown uri.
        return item != null ? item.path : "";
    }

    public synchronized String getItemName(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A path in the cache directory named after the last segment of the uri, with a number added
     * when a file or another item already uses that name.
     */
    public synchronized String newItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0)
            name = "audio";
        // "my song.mp3" becomes "my_song.mp3", with base "my_song" and extension ".mp3". A name
        // starting with its only dot, as ".ogg", is all base and no extension.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";

        File dir = new File(getDirectory());
        File f = new File(dir, name);
        // Tries "my_song.mp3", then "my_song_1.mp3", "my_song_2.mp3" and on. The item of this uri
        // itself does not count as using a name.
        for (int i = 1; f.exists() || isPathUsed(f.getAbsolutePath(), uri); i++)
            f = new File(dir, base + "_" + i + ext);
        return f.getAbsolutePath();
    }

    /**
     * Only called with the map's lock held.
     */
    private boolean isPathUsed(String path, String exceptUri) {
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            if (!e.getKey().equals(exceptUri) && path.equals(e.getValue().path))
                return true;
        }
        return false;
    }

    public synchronized void setItemPath(String uri, String path) {
        // Creates the item for an unknown uri, which can evict the oldest.
        CacheItem item = obtain(uri);
        item.path = path != null ? path : "";
        // The file name is always derived from the stored path, so the two stay in step.
        item.fileName = AudioCacheService.getFileName(item.path);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock and only on a real change, so it may call back
        // into this map without holding up other threads.
        if (changed)
            notifyStatus(uri, status);
    }

    /** Sets the available flag of a known item. */
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        // An unknown uri is ignored, unlike setStatus, which creates the item. setSize below does
        // the same.
        CacheItem item = this.items.get(uri);
        if (item != null)
            item.available = downloaded;
    }

    public synchronized void setSize(String uri, int size) {
        CacheItem item = this.items.get(uri);
        if (item != null)
            item.size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        synchronized (this) {
            // The size and the status are set under two separate locks, so another thread may see
            // the new size with the old status.
            obtain(uri).size = size;
        }
        setStatus(uri, status);
    }

    /**
     * Callers hold the map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        // Read once, since another thread may change the field.
        PlaybackSession.StatusListener l = this.statusListener;
        if (l != null)
            l.onStatusChanged(uri, status);
    }

    /**
     * The map in the format of the cache file: a version, the item count, then per item the uri,
     * path, available flag, status name and size.
     */
    synchronized byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The version lets read refuse a file of another format.
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF takes at most 65535 encoded bytes; a longer uri or path throws an
            // IOException.
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.available);
            // Written by name, so reordering the enum keeps old files readable; a renamed value
            // reads back as NONE.
            out.writeUTF(item.status.name());
            out.writeInt(item.size);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads a map written by toByteArray. An unknown status name reads as NONE.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        // The capacity is the default one, not the writer's: a file with more items than that
        // evicts the oldest while being read, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A zero or negative count gives an empty map.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.path = data.readUTF();
            item.fileName = AudioCacheService.getFileName(item.path);
            item.available = data.readBoolean();
            String status = data.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.size = data.readInt();
            // A uri that appears twice keeps its first place with the later values.
            map.items.put(uri, item);
        }
        return map;
    }
}
