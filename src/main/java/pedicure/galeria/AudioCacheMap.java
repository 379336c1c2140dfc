/*
 * Keeps the cache as an insertion-ordered map from uri to CacheItem. Setters create entries on
 * demand through entry(), while getters answer unknown uris with a detached empty item, and
 * setStatus also notifies the listener. writeTo and readFrom define one binary layout that serves
 * both the saved file and the parcel. The listener is never written, so a copy read back has none.
 */
package pedicure.galeria;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache kept in memory; it travels in intents as a parcel and is saved as a file. */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cacheDirectory;
    private StatusListener listener;

    public AudioCacheMap() {
        // A fresh map points at the app's audio folder on external storage; readFrom replaces this
        // with the directory that was saved.
        cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/pedicure.galeria/cache/audio").getAbsolutePath();
    }

    /**
     * Creates and stores an empty item for a uri not seen before, which is why every setter adds
     * the uri to the map.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so changing it leaves the map untouched and hasItem stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public boolean isCached(String uri) {
        // An entry counts as cached only when its available flag is set; its status alone does not
        // decide this.
        return hasItem(uri) && items.get(uri).available;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    @Override
    public String getTargetPath(String uri) {
        String fileName = getCachedName(uri);
        // With no stored file name, a name is derived from the uri but not recorded, so the same
        // uri yields the same path each time.
        return new File(cacheDirectory, fileName.length() > 0 ? fileName : createFileName(uri)).getAbsolutePath();
    }

    @Override
    public String getCachedName(String uri) {
        return getItem(uri).fileName;
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        entry(uri).available = available;
    }

    /** The SHA-1 of the uri in hex, with the extension of the uri's file name kept. */
    @Override
    public String createFileName(String uri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                // Each digest byte becomes two lowercase hex digits, giving 40 characters.
                name.append(String.format("%02x", b));
            }
            String last = uri.substring(uri.lastIndexOf('/') + 1);
            int query = last.indexOf('?');
            if (query != -1) {
                last = last.substring(0, query);
            }
            int dot = last.lastIndexOf('.');
            // The extension, dot included, is kept only when it is at most five characters. For
            // ".../song.mp3?id=7" the query is cut, leaving "song.mp3" with the dot at 4, and 8 -
            // 4 = 4, so ".mp3" follows the hash. A name with no dot keeps the bare hash.
            if (dot != -1 && last.length() - dot <= 5) {
                name.append(last.substring(dot));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must provide SHA-1 and UTF-8, so these checked exceptions are
            // wrapped unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    void writeTo(DataOutputStream out) throws IOException {
        // The layout is the directory, the entry count, then for each entry in map order its uri,
        // file name, available flag, status name and progress; readFrom reads the same fields in
        // the same order.
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().fileName);
            out.writeBoolean(e.getValue().available);
            out.writeUTF(e.getValue().status.name());
            out.writeInt(e.getValue().progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        // A zero or negative count reads no entries. A repeated uri reuses its entry, so the later
        // values win.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            item.fileName = in.readUTF();
            item.available = in.readBoolean();
            // An unknown status name throws IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the map in the same form as its file, so one format serves both. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // An IOException here comes from writeUTF, for a string that encodes to more than
            // 65535 bytes.
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
