package com.shop.fasttranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the camera app write one translation photo through a granted content URI
 * (EXTRA_OUTPUT), without storage permission. Declared unexported with grantUriPermissions
 * under the authority package name + ".translation-photos".
 */
public final class TranslationPhotoProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".translation-photos";

    /** Where the capture flow keeps its "uuid.jpg" files until they are queued. */
    static File directory(Context context) {
        return new File(context.getCacheDir(), "translation-photos");
    }

    /** Addresses a file in directory() by its name only. */
    static Uri uri(Context context, File file) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/"
                + file.getName());
    }

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Accepts only this package's authority and a single path segment with no query or
            // fragment.
            if (getContext() == null || !(getContext().getPackageName() + AUTHORITY_SUFFIX)
                    .equals(uri.getAuthority()) || uri.getQuery() != null
                    || uri.getFragment() != null || uri.getPathSegments().size() != 1) {
                throw new FileNotFoundException();
            }
            String name = uri.getLastPathSegment();
            // Only the names the capture flow makes: a lowercase UUID plus ".jpg".
            if (name == null || !name.matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg")) {
                throw new FileNotFoundException();
            }
            File base = directory(getContext()).getCanonicalFile();
            File candidate = new File(base, name).getCanonicalFile();
            // The canonical parent must be the photo directory, which refuses symlinks that lead
            // out.
            if (!base.equals(candidate.getParentFile())) throw new FileNotFoundException();
            return candidate;
        } catch (IOException error) {
            throw new FileNotFoundException("Photo unavailable");
        }
    }

    /**
     * "r" reads an existing photo; "w", "wt" and "rw" let the camera app create or overwrite
     * it. Any other mode is refused.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode) && !"w".equals(mode) && !"wt".equals(mode) && !"rw".equals(mode)) {
            throw new FileNotFoundException("Unsupported mode");
        }
        File file = file(uri);
        if ("r".equals(mode) && !file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index += 1) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    values[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    values[index] = file.length();
                }
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException error) {
            // Unknown or invalid URIs yield no cursor.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Not supported");
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] args) {
        throw new UnsupportedOperationException("Not supported");
    }
}
