/*
 * Adapts Android's echo canceller and noise suppressor to CaptureProcessing.Platform, mapping
 * effect numbers the same way in availability checks and in creation.
 */
package com.shop.fasttranslate;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

final class AndroidCaptureEffects implements CaptureProcessing.Platform {

    // Effect 1 is echo cancellation; anything else selects noise suppression.
    @Override
    public boolean available(int effect) {
        return effect == 1
                ? AcousticEchoCanceler.isAvailable()
                : NoiseSuppressor.isAvailable();
    }

    @Override
    public CaptureProcessing.Effect create(int effect, int sessionId) {
        final AudioEffect created = effect == 1
                ? AcousticEchoCanceler.create(sessionId)
                : NoiseSuppressor.create(sessionId);
        // The platform may fail to create the effect for this session, so callers must handle
        // null.
        if (created == null) return null;
        return new CaptureProcessing.Effect() {
            // Reports success only when setEnabled returns SUCCESS, not on any error code.
            @Override public boolean enable() { return created.setEnabled(true) == AudioEffect.SUCCESS; }
            @Override public boolean enabled() { return created.getEnabled(); }
            @Override public void release() { created.release(); }
        };
    }
}
