/*
 * In-memory ContentProvider serving media rows to the picker tests. insert stores each
 * ContentValues set as a map tagged with a kind taken from the URI path and assigns ids in insert
 * order. query returns one row when the URI ends in a matching id, otherwise every row of that
 * kind sorted by "date_modified" descending, projected onto the requested columns. getType and
 * openFile use the same single-row lookup. The row list is static, so every provider instance and
 * test sees it until onCreate clears it. Selection, arguments and sort order passed to query are
 * ignored.
 */
package com.zendatec.sweetalk.photo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store for tests (Robolectric has none): rows under
 * content://media/external/{images,video}/media, kept in memory. A row without "_data" gets a
 * file in the app's cache folder, so a camera can write the picture through the row's URI.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * Public and static so that tests can read the rows; cleared only by onCreate.
     */
    public static final List<Map<String, Object>> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    /**
     * Any path containing "/video/" counts as video; every other path, including unknown ones,
     * counts as images.
     */
    private static String kind(Uri uri) {
        return uri.getPath().contains("/video/") ? "video" : "images";
    }

    private static Map<String, Object> row(Uri uri) {
        long id;
        try {
            // A collection URI such as .../images/media has no numeric last segment, so parseId
            // throws and the lookup returns null, which query treats as a whole-collection
            // request.
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return null;
        }
        for (Map<String, Object> r : rows) {
            // Ids are unique across both kinds, but the URI's kind must still match: if image id 1
            // was inserted first, .../video/media/1 finds nothing.
            if (((Long) r.get("_id")) == id && kind(uri).equals(r.get("kind"))) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Ids run from 1 in insert order and are never reused, since delete removes nothing.
        long id = rows.size() + 1;
        r.put("_id", id);
        r.put("kind", kind(uri));
        for (String key : values.keySet()) {
            // A key named "_id" or "kind" in values replaces the one set above.
            r.put(key, values.get(key));
        }
        if (r.get("_data") == null) {
            // A row without "_data" gets a file in the cache folder, so openFile can give a writer
            // a path.
            r.put("_data", new File(getContext().getCacheDir(), "media_" + id).getAbsolutePath());
        }
        if (r.get("mime_type") == null) {
            r.put("mime_type", "video".equals(r.get("kind")) ? "video/mp4" : "image/jpeg");
        }
        rows.add(r);
        // The returned URI is always built as external/<kind>/media/<id>, whatever path was
        // inserted.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/" + kind(uri) + "/media"), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Object> single = row(uri);
        if (single != null) {
            found.add(single);
        } else {
            for (Map<String, Object> r : rows) {
                if (kind(uri).equals(r.get("kind"))) {
                    found.add(r);
                }
            }
            // Descending order puts the newest first; a row without "date_modified" counts as 0
            // and sorts last.
            found.sort((a, b) -> Long.compare(asLong(b.get("date_modified")), asLong(a.get("date_modified"))));
        }
        for (Map<String, Object> r : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Requested columns that the row lacks come back as null.
                values[i] = r.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static long asLong(Object o) {
        // Goes through Number because ContentValues may hold an Integer or a Long.
        return o == null ? 0 : ((Number) o).longValue();
    }

    @Override
    public String getType(Uri uri) {
        Map<String, Object> r = row(uri);
        return r == null ? null : (String) r.get("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Map<String, Object> r = row(uri);
        if (r == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode turns the mode string into open flags for the file stored in "_data".
        return ParcelFileDescriptor.open(new File((String) r.get("_data")), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
