/*
 * A ContentProvider stands for the media store during the photo tests, backed by a static map from
 * content URIs to files. add gives each file a URI numbered by the map's current size. call
 * registers the file at the given path and returns its URI under EXTRA_STREAM. query answers a
 * registered URI with one DATA row holding the file's path.
 */
package com.ralnonia.custservice.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The device's media store in the photo tests: scans files into content URIs (as the camera intent asks) and answers gallery picks. */
public class Media extends ContentProvider {
    /**
     * Static, so the entries are shared by every provider instance and every test; clearing it is
     * left to no one, so the numbering keeps rising.
     */
    static final Map<Uri, File> files = new HashMap<>();

    static Uri add(File f) {
        // Numbered by the current size: the first file added gets .../media/0 and the third gets
        // .../media/2.
        Uri u = Uri.parse("content://media/external/images/media/" + files.size());
        files.put(u, f);
        return u;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle b = new Bundle();
        b.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
        return b;
    }

    @Override
    public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        if (files.containsKey(u)) {
            c.addRow(new Object[]{files.get(u).getPath()});
        }
        return c;
    }

    @Override
    public boolean onCreate() { return true; }
    @Override
    public String getType(Uri u) { return null; }
    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }
    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }
    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
