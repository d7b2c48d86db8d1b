/*
 * Exposes prepared update APKs from the app's cache/app-updates directory to other apps as
 * read-only content, for example so an installer can open them. Each request URI is mapped to
 * exactly one file by file, which checks the authority, the name and the location; openFile and
 * query both go through it. The provider does not support writes.
 */
package com.shop.fasttranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AppUpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Accepts only this app's ".updates" authority with a single path segment and no query or
     * fragment.
     */
    private File file(Uri uri) throws FileNotFoundException {
        try {
            if (getContext() == null || !(getContext().getPackageName() + ".updates")
                    .equals(uri.getAuthority()) || uri.getQuery() != null
                    || uri.getFragment() != null || uri.getPathSegments().size() != 1) {
                throw new FileNotFoundException();
            }
            String name = uri.getLastPathSegment();
            // The name must be 32 lower-case hex digits plus .apk, the same form
            // AppUpdatePreparation gives a finished full or rebuilt APK.
            if (name == null || !name.matches("[a-f0-9]{32}\\.apk")) {
                throw new FileNotFoundException();
            }
            File base = new File(getContext().getCacheDir(), "app-updates").getCanonicalFile();
            File candidate = new File(base, name).getCanonicalFile();
            // The file must sit directly inside the update directory after canonicalization and be
            // non-empty and within the APK size cap. Otherwise the request is answered as not
            // found.
            if (!base.equals(candidate.getParentFile()) || !candidate.isFile()
                    || candidate.length() < 1 || candidate.length() > AppUpdatePolicy.MAX_APK_BYTES) {
                throw new FileNotFoundException();
            }
            return candidate;
        } catch (IOException error) {
            throw new FileNotFoundException("Update unavailable");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r" is refused, including "rw" and "w".
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // With no projection, the display name and size are returned. Requested columns other
            // than these two come back as null, and the display name is always the same fixed
            // string.
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index += 1) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    values[index] = "wan-translate-update.apk";
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    values[index] = file.length();
                } else {
                    values[index] = null;
                }
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException error) {
            // An unknown or rejected URI yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
