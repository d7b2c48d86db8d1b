/*
 * Adapts in-memory bytes and files into offset-readable sources for a PrivateOssUpload session. It
 * runs the upload and turns the finished result into a small request body that carries only the
 * upload id. session ties the upload's isCurrent check to the caller's Current and ignores
 * progress reports. upload sends a create descriptor, validates the completion result, and maps
 * JSON failures to IOException.
 */
package com.shop.fasttranslate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

final class PrivateMediaTransfer {
    private PrivateMediaTransfer() {}

    static PrivateOssUpload session(String userKey, String requestId, String fallback,
            OkHttpClient client, Current current) {
        return new PrivateOssUpload(userKey, requestId, fallback, client,
                new PrivateOssUpload.Observer() {
                    // Each isCurrent check asks the caller's Current; progress labels and
                    // percentages are dropped.
                    @Override public boolean isCurrent() { return current.active(); }
                    @Override public void progress(String label, int percent) {}
                });
    }

    static PrivateOssUpload.Source bytes(byte[] value) {
        return new PrivateOssUpload.Source() {
            @Override public long length() { return value.length; }
            // The stream begins at offset and covers the remaining bytes up to the end of the
            // array.
            @Override public InputStream open(long offset) {
                return new ByteArrayInputStream(value, (int) offset,
                        value.length - (int) offset);
            }
        };
    }

    /**
     * The length is captured when the source is built. open rejects a file whose size has changed,
     * or an offset outside 0..length. It closes the stream before rethrowing, so a failed open
     * leaves nothing open.
     */
    static PrivateOssUpload.Source file(File value) {
        long length = value.length();
        return new PrivateOssUpload.Source() {
            @Override public long length() { return length; }
            @Override public InputStream open(long offset) throws IOException {
                FileInputStream input = new FileInputStream(value);
                try {
                    if (input.getChannel().size() != length || offset < 0L || offset > length) {
                        throw new IOException("Upload source changed");
                    }
                    input.getChannel().position(offset);
                    return input;
                } catch (IOException error) {
                    input.close();
                    throw error;
                }
            }
        };
    }

    static String stableId(String fingerprint) {
        // A name-based (MD5, version 3) UUID, so the same fingerprint always yields the same id.
        return UUID.nameUUIDFromBytes(fingerprint.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static RequestBody upload(PrivateOssUpload session, String id, String target,
            String fileName, String contentType, PrivateOssUpload.Source source,
            String output) throws IOException {
        try {
            JSONObject create = new JSONObject().put("requestId", id)
                    .put("intent", target).put("bytes", source.length())
                    .put("contentType", contentType).put("name", fileName);
            JSONObject finished = session.transfer(create, source, false);
            String uploadId = finished.optString("id");
            // Success requires state "complete" and an id in lowercase hex 8-4-4-4-12 UUID form;
            // anything else fails with IOException.
            if (!"complete".equals(finished.optString("state"))
                    || !uploadId.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
                throw new IOException("Private upload not completed");
            }
            JSONObject marker = new JSONObject().put("uploadId", uploadId);
            // The returned body holds only {"uploadId": ...}, typed with the caller-supplied
            // output media type.
            return RequestBody.create(marker.toString(), MediaType.get(output));
        } catch (JSONException error) {
            throw new IOException("Private upload metadata invalid", error);
        }
    }

    interface Current { boolean active(); }
}
