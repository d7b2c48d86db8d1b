/*
 * Attaches echo cancellation and noise suppression to one audio session through a Platform
 * abstraction. It records whether each effect is available, keeps only effects that enable, and
 * releases them once on close. Every platform and effect call catches RuntimeException and
 * LinkageError and treats it as unavailable or disabled.
 */
package com.shop.fasttranslate;

/** Owns optional platform audio effects that are safely available for one capture. */
public final class CaptureProcessing implements AutoCloseable {
    public static final int ECHO_CANCELLER = 1;
    public static final int NOISE_SUPPRESSOR = 2;

    interface Effect { boolean enable(); boolean enabled(); void release(); }
    interface Platform {
        boolean available(int kind);
        Effect create(int kind, int session);
    }

    private final boolean aecAvailable, nsAvailable;
    private Effect aec, ns;
    private boolean closed;

    private CaptureProcessing(boolean aec, boolean ns) {
        aecAvailable = aec;
        nsAvailable = ns;
    }

    static CaptureProcessing attach(int sessionId, Platform platform) {
        // With no valid session or platform, both effects report unavailable.
        if (sessionId <= 0 || platform == null) return new CaptureProcessing(false, false);
        boolean aec = available(platform, ECHO_CANCELLER);
        boolean ns = available(platform, NOISE_SUPPRESSOR);
        CaptureProcessing processing = new CaptureProcessing(aec, ns);
        // An effect can be available but still null here if create or enable fails, so the
        // available and enabled getters can differ.
        if (aec) processing.aec = attach(platform, ECHO_CANCELLER, sessionId);
        if (ns) processing.ns = attach(platform, NOISE_SUPPRESSOR, sessionId);
        return processing;
    }

    private static boolean available(Platform platform, int kind) {
        try { return platform.available(kind); }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }
    private static Effect attach(Platform platform, int kind, int sessionId) {
        Effect effect = null;
        try {
            effect = platform.create(kind, sessionId);
            // An effect is kept only if enable returns true and enabled confirms it; otherwise it
            // is released.
            if (effect != null && effect.enable() && effect.enabled()) return effect;
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (effect != null) release(effect);
        return null;
    }

    public boolean aecAvailable() { return aecAvailable; }
    public boolean noiseSuppressorAvailable() { return nsAvailable; }
    /**
     * Synchronized with close, so this check cannot race with the release.
     */
    public synchronized boolean aecEnabled() { return !closed && enabled(aec); }
    public synchronized boolean noiseSuppressorEnabled() { return !closed && enabled(ns); }
    private static boolean enabled(Effect effect) {
        try { return effect != null && effect.enabled(); }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }

    private static void release(Effect effect) {
        try { effect.release(); }
        catch (RuntimeException | LinkageError ignored) { }
    }

    @Override public synchronized void close() {
        // Later calls do nothing, so each effect is released at most once.
        if (closed) return;
        closed = true;
        // The fields are copied and nulled before release, so the enabled checks see no effect
        // afterwards.
        Effect a = aec, n = ns;
        aec = null;
        ns = null;
        if (a != null) release(a);
        if (n != null) release(n);
    }
}
