/*
 * Runs one microphone recorder at a time, for a hold-to-talk gesture, a peer capture identified by
 * a capture id, or a live stream, and turns recorder callbacks into wane: events for the page.
 * start creates the recorder and shows the overlay for non-live captures. track and finish feed
 * finger positions to the overlay, whose final choice decides whether end cancels the recording or
 * releases it. Released recorders wait in releases with their mode until their audio or close
 * callback arrives. Callbacks may arrive off the UI thread, so each one hops to it before touching
 * current, releases or drainingLive.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native hold-to-talk microphone overlay that reports captured audio to the
 * embedded chat page.
 */
final class TrialVoice extends View implements TrialMicrophone.Listener {
  private final SocialTrialActivity host;
  private final HoldGestureOverlay overlay;
  private final SiriWaveform peerWave;
  private final int slop;
  /**
   * The recorder capturing now, or null; start refuses to create a second one while this is set.
   */
  private TrialMicrophone current;
  /**
   * A stopped live recorder whose close has not yet been reported; while set, new live starts are
   * refused.
   */
  private TrialMicrophone drainingLive;
  /**
   * Runs draft transcription requests one at a time off the UI thread; dispose shuts it down.
   */
  private final ExecutorService drafts = Executors.newSingleThreadExecutor();
  /**
   * Keyed by identity, so each recorder is its own entry whatever its equals does; the value is
   * the mode sent with its audio: live, edit or send.
   */
  private final IdentityHashMap<TrialMicrophone, String> releases = new IdentityHashMap<>();
  /**
   * History buffer passed to HoldWaveResponse.accept with the previous level on every peer-voice
   * frame; cleared at each peer start.
   */
  private final float[] peerLevels = new float[14];
  private float peerLevel;
  private boolean peerRussian;
  private float originX;
  private float originY;

  TrialVoice(SocialTrialActivity host) {
    super(host);
    this.host = host;
    overlay = new HoldGestureOverlay(host);
    peerWave = new SiriWaveform(host);
    slop = ViewConfiguration.get(host).getScaledTouchSlop();
    setClickable(false);
    setFocusable(false);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    setVisibility(INVISIBLE);
  }

  void start(boolean live, double relativeX, double relativeY) {
    start(live, relativeX, relativeY, "", false);
  }

  void startPeer(double relativeX, double relativeY, String captureId, boolean russian) {
    start(false, relativeX, relativeY, captureId, russian);
  }

  private void start(boolean live, double relativeX, double relativeY, String peerCapture,
      boolean russian) {
    // A previous live segment is still being saved; refuse a new live capture until it closes.
    if (live && drainingLive != null) {
      host.fail("正在保存上一段语音，请稍候。");
      return;
    }
    // With a capture already running, a duplicate hold or peer request is answered with a cancel
    // so the page is not left waiting, while a duplicate live start is dropped silently.
    if (current != null) {
      if (!live) notifyCancelled(peerCapture, null);
      return;
    }
    if (host.session.isEmpty()) {
      notifyCancelled(peerCapture, "请先连接测试账号。");
      return;
    }
    // Without the microphone permission, the system prompt is raised with request code 31 and this
    // attempt is cancelled, so the page must start again after a grant.
    if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      host.requestPermissions(
          new String[] { Manifest.permission.RECORD_AUDIO }, 31);
      notifyCancelled(peerCapture, null);
      return;
    }
    current = new TrialMicrophone(live, this, peerCapture);
    if (!live) {
      // Only hold and peer captures show the overlay; the touch origin is stored in view pixels
      // for later slop checks in track.
      originX = px(relativeX, getWidth());
      originY = px(relativeY, getHeight());
      overlay.geometry(getWidth(), getHeight(), 0f, 0f);
      overlay.begin(SystemClock.uptimeMillis());
      if (current.peerVoice()) {
        peerRussian = russian;
        peerLevel = 0f;
        Arrays.fill(peerLevels, 0f);
        peerWave.reset();
      }
      setVisibility(VISIBLE);
      invalidate();
    }
    current.start();
    if (live) host.event("wane:livestart", JSONObject.NULL);
  }

  /**
   * Clamps the fraction to [-0.5, 1.5] before scaling, so a finger outside the page still maps
   * near it; e.g. 2.0 on a 400 px width gives 600 px.
   */
  private static float px(double fraction, int size) {
    return (float) (Math.max(-0.5d, Math.min(1.5d, fraction)) * size);
  }

  void track(double relativeX, double relativeY) {
    if (current == null || current.live) return;
    overlay.trackFinger(px(relativeX, getWidth()), px(relativeY, getHeight()),
        originX, originY, slop, getWidth());
    invalidate();
  }

  void finish(double relativeX, double relativeY) {
    if (current == null || current.live) return;
    // Applies the final position before the choice is read, so movement since the last track still
    // counts.
    track(relativeX, relativeY);
    end(overlay.choice());
  }

  void stopLive() {
    if (current == null || !current.live) return;
    // Remember the stopping live recorder so livestop is reported once it has closed.
    drainingLive = current;
    end(HoldGesturePolicy.Choice.SEND);
  }

  /**
   * Unlike stopLive, this does not set drainingLive, so no livestop event follows; the result
   * tells whether a live capture was running.
   */
  boolean pauseLiveForShare() {
    if (current == null || !current.live) return false;
    end(HoldGesturePolicy.Choice.SEND);
    return true;
  }

  void cancel() {
    if (current == null) return;
    boolean live = current.live;
    end(HoldGesturePolicy.Choice.CANCEL);
    if (live) host.event("wane:livestop", JSONObject.NULL);
  }

  /**
   * An empty capture id means a local hold or live capture: a bare cancel is sent and any message
   * goes to host.fail. A peer capture instead gets the id and the error inside the payload.
   */
  private void notifyCancelled(String captureId, String message) {
    if (captureId.isEmpty()) {
      host.event("wane:voicecancel", JSONObject.NULL);
      if (message != null) host.fail(message);
      return;
    }
    JSONObject payload = new JSONObject();
    try {
      payload.put("captureId", captureId);
      if (message != null) payload.put("error", message);
    } catch (Exception ignored) {
      return;
    }
    host.event("wane:voicecancel", payload);
  }

  /**
   * Needs current to be non-null. current is cleared before stopping so that callbacks raised by
   * the stop see the recorder as released. A cancel is reported at once; any other choice records
   * the mode for onAudio to find.
   */
  private void end(HoldGesturePolicy.Choice choice) {
    TrialMicrophone recorder = current;
    current = null;
    overlay.end();
    setVisibility(INVISIBLE);
    if (choice == HoldGesturePolicy.Choice.CANCEL) {
      notifyCancelled(recorder.captureId, null);
    } else {
      releases.put(recorder, recorder.live ? "live"
          : choice == HoldGesturePolicy.Choice.EDIT ? "edit" : "send");
    }
    recorder.stop(choice == HoldGesturePolicy.Choice.CANCEL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The peer wave redraws on every animation frame. Animation is turned off only where the
    // platform reports animators disabled, a check available from API 26.
    if (current != null && current.peerVoice()) {
      peerLevel = HoldWaveResponse.accept(peerLevels, peerLevel, current.level);
      boolean animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
      overlay.drawPeerVoice(canvas, getWidth(), getHeight(), peerRussian, peerLevel,
          SystemClock.uptimeMillis(), animate, peerWave);
      postInvalidateOnAnimation();
      return;
    }
    if (!overlay.active()) return;
    overlay.geometry(getWidth(), getHeight(), 0f, 0f);
    overlay.draw(canvas, getWidth(), getHeight(), 0f, 0f,
        "ru".equals(Locale.getDefault().getLanguage()), current == null ? 0f : current.level,
        SystemClock.uptimeMillis(), true);
    // Low-rate redraw keeps the hold overlay animating.
    postInvalidateDelayed(40L);
  }

  @Override
  public void onDraft(TrialMicrophone recorder, byte[] wav) {
    // The session is captured when the request is made. Text is shown only if the recorder is
    // still current and the session is unchanged. draftPending is reset on every exit path,
    // including the early return.
    String session = host.session;
    if (session.isEmpty() || drafts.isShutdown()) { recorder.draftPending = false; return; }
    drafts.execute(() -> {
      try {
        // Drafts are best-effort; failures are ignored.
        String text = TrialApi.request("asr?draft=1", session, wav).optString("text", "");
        host.runOnUiThread(() -> {
          if (recorder == current && !text.isEmpty() && session.equals(host.session)) {
            overlay.transcript(text);
            invalidate();
          }
        });
      } catch (Exception ignored) {
      } finally {
        recorder.draftPending = false;
      }
    });
  }

  @Override
  public void onAudio(TrialMicrophone sourceRecorder, byte[] wav) {
    // Base64 encoding happens on the calling thread, before the hop to the UI thread.
    final String audio = Base64.encodeToString(wav, Base64.NO_WRAP);
    host.runOnUiThread(() -> {
      if (sourceRecorder.discard || host.isDestroyed()) return;
      // Audio for a hold capture that is still active, for instance one the recorder ended itself,
      // first ends it with the overlay's choice, which puts its mode into releases.
      if (sourceRecorder == current && !sourceRecorder.live) end(overlay.choice());
      // The active live recorder streams as live and stays current. Any other recorder's mode is
      // removed from releases, so each released recording is sent at most once, and cancelled or
      // unknown recorders are dropped.
      String mode = sourceRecorder == current && sourceRecorder.live ? "live"
          : releases.remove(sourceRecorder);
      if (mode == null || sourceRecorder.discard) return;
      JSONObject payload = new JSONObject();
      try {
        payload.put("audio", audio);
        payload.put("mime", "audio/wav");
        payload.put("mode", mode);
        if (sourceRecorder.peerVoice()) payload.put("captureId", sourceRecorder.captureId);
      } catch (Exception ignored) {
        return;
      }
      host.event("wane:voice", payload);
    });
  }

  @Override
  public void onLimit(TrialMicrophone sourceRecorder) {
    // Ends the capture with the overlay's current choice, but only if the limited recorder is
    // still current.
    host.runOnUiThread(() -> { if (current == sourceRecorder) end(overlay.choice()); });
  }

  @Override
  public void onClosed(TrialMicrophone sourceRecorder) {
    host.runOnUiThread(() -> {
      // livestop is sent here rather than in stopLive, so the page hears of it only after the live
      // recorder has closed, which is also when live starts are allowed again.
      releases.remove(sourceRecorder);
      if (drainingLive == sourceRecorder) {
        drainingLive = null;
        host.event("wane:livestop", JSONObject.NULL);
      }
    });
  }

  @Override
  public void onFailure(TrialMicrophone sourceRecorder, String message) {
    host.runOnUiThread(() -> {
      // Failures from recorders that are neither current nor waiting in releases are ignored.
      if (current != sourceRecorder && !releases.containsKey(sourceRecorder)) return;
      // A peer failure is torn down without end, so no release entry is made, and the error
      // travels inside the cancel payload instead of through host.fail.
      if (sourceRecorder.peerVoice()) {
        if (current == sourceRecorder) {
          current = null;
          overlay.end();
          setVisibility(INVISIBLE);
          sourceRecorder.stop(true);
        }
        releases.remove(sourceRecorder);
        notifyCancelled(sourceRecorder.captureId, message);
        return;
      }
      // For a local capture that is still current, cancel sends the cancel event, plus livestop if
      // it was live; a capture already released gets a bare cancel event.
      if (current == sourceRecorder) cancel(); else host.event("wane:voicecancel", JSONObject.NULL);
      releases.remove(sourceRecorder);
      host.fail(message);
    });
  }

  /**
   * Forgets a draining live recorder without sending livestop, and stops every pending release
   * with true. With releases emptied, their later audio finds no mode and is dropped.
   */
  void clear() {
    cancel();
    drainingLive = null;
    for (TrialMicrophone recorder : releases.keySet()) recorder.stop(true);
    releases.clear();
  }

  void dispose() {
    clear();
    // After shutdown, onDraft sees isShutdown and skips new drafts.
    drafts.shutdownNow();
  }
}
