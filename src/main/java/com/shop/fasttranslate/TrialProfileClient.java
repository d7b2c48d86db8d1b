/*
 * Sends signed-in account requests to a backend over OkHttp and delivers every outcome on the main
 * thread. restore trades the stored account token for a session token. It shares one request among
 * all callers that hold the same token and checks the owner and token again before each answer.
 * sessionEvent turns that answer into a script that dispatches a browser event. save and link post
 * profile data, and when save gets an avatar it first uploads it from inside an interceptor, then
 * sends the profile with a reference to the stored file.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class TrialProfileClient {
  private static final String BASE = "https://api.example/social/api";
  private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Redirects are not followed, so a redirect response reaches the callbacks as it is.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .followRedirects(false).followSslRedirects(false)
      .connectTimeout(8, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS)
      .callTimeout(45, TimeUnit.SECONDS).build();
  /**
   * restore uses shorter timeouts and no automatic retry on connection failure.
   */
  private static final OkHttpClient RESTORE_HTTP = HTTP.newBuilder()
      .readTimeout(14, TimeUnit.SECONDS).callTimeout(18, TimeUnit.SECONDS)
      .retryOnConnectionFailure(false).build();
  /**
   * In-flight restores keyed by account token, each list holding every caller waiting on that
   * request; there is no locking, and entries are removed on the main thread in finishRestore.
   */
  private static final Map<String, ArrayList<SessionResult>> RESTORING = new HashMap<>();
  interface Result {
    void complete(boolean changed, String error);
  }

  interface SessionResult {
    void complete(String status, String token);
  }

  static void restore(
      Context context, String expectedOwner, String requestId, SessionResult result) {
    // An invalid request id ends the call with no callback at all.
    if (requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,96}")) return;
    SocialAccountState startAccount;
    try {
      startAccount = currentAccount(context, expectedOwner);
    } catch (Exception failure) {
      result.complete("transient", "");
      return;
    }
    if (startAccount == null || startAccount.name.isEmpty()) {
      result.complete("login_required", "");
      return;
    }
    // Wraps the caller's callback: if the owner changed meanwhile the answer is dropped silently,
    // and if the stored token changed it becomes login_required, so a reply for an old login is
    // never passed on.
    SessionResult finish = (status, token) -> {
      if (!expectedOwner.equals(NativeSocialMap.currentOwner(context))) return;
      try {
        SocialAccountState end = currentAccount(context, expectedOwner);
        if (end == null || !startAccount.token.equals(end.token)) {
          result.complete("login_required", "");
          return;
        }
      } catch (Exception failure) {
        result.complete("transient", "");
        return;
      }
      result.complete(status, token);
    };
    // A second restore for the same token joins the pending list instead of sending another
    // request.
    ArrayList<SessionResult> waiters = RESTORING.get(startAccount.token);
    if (waiters != null) {
      waiters.add(finish);
      return;
    }
    waiters = new ArrayList<>();
    waiters.add(finish);
    RESTORING.put(startAccount.token, waiters);
    Request request = new Request.Builder()
        .url(BASE + "/auth/native-session")
        .header("Authorization", "Bearer " + startAccount.token)
        .post(RequestBody.create(
            flagPayload(
                new JSONObject(), SocialFlagEvidence.suggest(context, expectedOwner)).toString(),
            JSON))
        .build();
    RESTORE_HTTP.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException error) {
        finishRestore(startAccount.token, "transient", "");
      }

      @Override
      public void onResponse(Call call, Response response) {
        try (Response opened = response) {
          // peekBody reads at most 16384 bytes of the body.
          JSONObject body = new JSONObject(opened.peekBody(16384).string());
          String token = body.optString("token");
          String error = body.optString("error");
          // A 2xx with a 35 to 100 character token gives ready; 404 and 401 count only with their
          // matching error code; 409 gives conflict; anything else, including a body that does not
          // parse, is transient.
          if (opened.isSuccessful() && token.matches("[\\w-]{35,100}")) {
            finishRestore(startAccount.token, "ready", token);
          } else if (opened.code() == 404
              && "NATIVE_TRIAL_UNLINKED".equals(error)) {
            finishRestore(startAccount.token, "unlinked", "");
          } else if (opened.code() == 401
              && "NATIVE_AUTH".equals(error)) {
            finishRestore(startAccount.token, "login_required", "");
          } else if (opened.code() == 409) {
            finishRestore(startAccount.token, "conflict", "");
          } else {
            finishRestore(startAccount.token, "transient", "");
          }
        } catch (Exception ignored) {
          finishRestore(startAccount.token, "transient", "");
        }
      }
    });
  }

  /**
   * Returns null rather than throwing when the active owner differs or the stored account belongs
   * to another owner namespace; load errors propagate.
   */
  private static SocialAccountState currentAccount(Context context, String expectedOwner)
      throws Exception {
    if (!expectedOwner.equals(NativeSocialMap.currentOwner(context))) return null;
    SocialAccountState account = SocialAccountState.load(context);
    return account != null
        && expectedOwner.equals(NativeSocialMap.ownerNamespace(account.id))
        ? account
        : null;
  }

  private static void finishRestore(String token, String status, String sessionToken) {
    // The list is removed before callers are notified, so a restore started from a waiter begins a
    // fresh request.
    UI.post(() -> {
      ArrayList<SessionResult> waiters = RESTORING.remove(token);
      if (waiters == null) return;
      for (SessionResult waiter : waiters) waiter.complete(status, sessionToken);
    });
  }

  /**
   * Builds a script that fires 'wane:trial-session' with requestId and status, adding token only
   * when it is non-empty; the detail is embedded as a JSON literal.
   */
  static String sessionEvent(String requestId, String status, String token) {
    try {
      JSONObject detail = new JSONObject()
          .put("requestId", requestId)
          .put("status", status);
      if (!token.isEmpty()) detail.put("token", token);
      return "window.dispatchEvent(new CustomEvent('wane:trial-session',{detail:"
          + detail + "}))";
    } catch (org.json.JSONException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Returns the enqueued Call so it can be cancelled, or null after posting NATIVE_PROFILE_FORMAT
   * when the payload cannot be built.
   */
  static Call save(
      SocialAccountState account, String name, String language, String gender,
      byte[] avatar, Result result) {
    try {
      JSONObject payload = new JSONObject()
          .put("name", name).put("language", language)
          .put("gender", gender).put("requireAvatar", true);
      // With an avatar, the payload without it is enqueued and the interceptor below swaps in a
      // body carrying avatarRef.
      if (avatar != null) {
        return savePrivateAvatar(account, payload, avatar, result);
      }
      if (avatar != null) {
        payload.put("avatar", Base64.encodeToString(avatar, Base64.NO_WRAP));
      }
      return request("/auth/native-profile", account.token, payload, result);
    } catch (Exception ignored) {
      UI.post(() -> result.complete(false, "NATIVE_PROFILE_FORMAT"));
      return null;
    }
  }

  // Uploads the avatar first, then sends the profile with a reference to it.
  private static Call savePrivateAvatar(
      SocialAccountState account, JSONObject payload, byte[] avatar, Result result) {
    String requestId = UUID.randomUUID().toString();
    // The interceptor runs on OkHttp's thread as the profile call executes, so the upload happens
    // first, and isCurrent turns false once that call is cancelled.
    OkHttpClient avatarHttp = HTTP.newBuilder().addInterceptor(chain -> {
      PrivateOssUpload upload = new PrivateOssUpload(BASE + "/auth/native-profile/oss-uploads",
          "Bearer " + account.token, account.token, HTTP, new PrivateOssUpload.Observer() {
        @Override
        public boolean isCurrent() {
          return !chain.call().isCanceled();
        }

        @Override
        public void progress(String state, int percent) {
        }
      });
      try {
        JSONObject session = upload.transfer(
            new JSONObject().put("requestId", requestId)
                .put("intent", "social-avatar")
                .put("name", "avatar.jpg")
                .put("contentType", "image/jpeg")
                .put("bytes", avatar.length),
            new PrivateOssUpload.Source() {
              @Override
              public long length() {
                return avatar.length;
              }

              @Override
              public InputStream open(long offset) {
                // Lets the uploader restart from a byte offset within the array.
                int start = (int) offset;
                return new ByteArrayInputStream(avatar, start, avatar.length - start);
              }
            },
            false);
        String fileId = session.optString("id");
        // Only a finished upload with a 36-character id is referenced; anything else fails the
        // profile call, and onFailure reports the Failure's code.
        if (!"complete".equals(session.optString("state"))
            || !fileId.matches("[0-9a-f-]{36}")) {
          throw new PrivateOssUpload.Failure(502, "PROFILE_OFFLINE");
        }
        // Copies the payload through its string form so the captured object is left unchanged.
        JSONObject body = new JSONObject(payload.toString()).put("avatarRef", fileId);
        return chain.proceed(chain.request().newBuilder()
            .post(RequestBody.create(body.toString(), JSON)).build());
      } catch (org.json.JSONException ignored) {
        throw new PrivateOssUpload.Failure(400, "NATIVE_PROFILE_FORMAT");
      }
    }).build();
    return request("/auth/native-profile", account.token, payload, result, avatarHttp);
  }

  static Call link(
      SocialAccountState restored, String accessToken, SocialFlagRule.Suggestion flag,
      Result result) {
    try {
      // The restored account token goes in as proof, while the new access token authorises the
      // request.
      JSONObject payload = new JSONObject()
          .put("proof", restored.token).put("language", restored.language);
      payload = flagPayload(payload, flag);
      return request("/native-profile/link", accessToken, payload, result);
    } catch (Exception ignored) {
      UI.post(() -> result.complete(false, "NATIVE_PROFILE_FORMAT"));
      return null;
    }
  }

  /**
   * Adds the flag object only when a suggestion exists; null leaves the payload as it is.
   */
  private static JSONObject flagPayload(JSONObject payload, SocialFlagRule.Suggestion flag) {
    if (flag == null) return payload;
    try {
      return payload.put("flag", new JSONObject()
          .put("country", flag.country).put("source", flag.source));
    } catch (org.json.JSONException impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static Call request(
      String path, String accessToken, JSONObject payload, Result result) {
    return request(path, accessToken, payload, result, HTTP);
  }

  private static Call request(
      String path, String accessToken, JSONObject payload, Result result, OkHttpClient client) {
    Request request = new Request.Builder().url(BASE + path)
        .header("Authorization", "Bearer " + accessToken)
        .post(RequestBody.create(payload.toString(), JSON)).build();
    Call call = client.newCall(request);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException failure) {
        // Failures thrown by the avatar interceptor keep their own code, and any other IO error
        // becomes PROFILE_OFFLINE; cancelled calls get no callback.
        String error = failure instanceof PrivateOssUpload.Failure
            ? ((PrivateOssUpload.Failure) failure).code : "PROFILE_OFFLINE";
        if (call.isCanceled()) return;
        UI.post(() -> result.complete(false, error));
      }

      @Override
      public void onResponse(Call call, Response response) {
        String error = "";
        boolean changed = false;
        try (Response opened = response) {
          JSONObject body = new JSONObject(opened.peekBody(16384).string());
          // changed is read from the body even on an error status; a non-2xx without an error
          // field reports PROFILE_OFFLINE.
          changed = body.optBoolean("changed", false);
          if (!opened.isSuccessful()) error = body.optString("error", "PROFILE_OFFLINE");
        } catch (Exception ignored) {
          UI.post(() -> result.complete(false, "PROFILE_OFFLINE"));
          return;
        }
        // A call cancelled after its response arrived produces no callback.
        if (call.isCanceled()) return;
        // Copied into effectively final locals for the posted lambda.
        String failure = error;
        boolean savedChanged = changed;
        UI.post(() -> result.complete(savedChanged, failure));
      }
    });
    return call;
  }

  private TrialProfileClient() {
  }
}
