/*
 * Gives a one-shot haptic confirmation for an accepted press on a view. acceptedPress gathers the
 * view's visibility, its haptic flag, the system haptic setting and the API level, then hands two
 * delivery attempts to request, which picks their order: on Android 10 and later the vibrator
 * first with the view's framework feedback as fallback, otherwise the reverse. request is plain
 * logic over the Feedback callbacks and reports SKIPPED, VIBRATOR or FRAMEWORK.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

final class HoldCaptureHaptics {

    static final int SKIPPED = 0;
    static final int VIBRATOR = 1;
    static final int FRAMEWORK = 2;

    /**
     * Each method makes one delivery attempt and returns whether it happened; thrown exceptions
     * are mapped by vibrator and framework.
     */
    interface Feedback {
        boolean framework();

        boolean vibrator();
    }

    private HoldCaptureHaptics() {
    }

    static void acceptedPress(View view) {
        if (view == null) {
            return;
        }
        boolean visible =
                view.isAttachedToWindow()
                        && view.isShown()
                        && view.isEnabled()
                        && view.getWindowVisibility() == View.VISIBLE;
        // Stays -1 when the setting cannot be read; 0 means haptic feedback is off, and a missing
        // setting reads as 1.
        int learnedStrength = -1;
        try {
            learnedStrength =
                    Settings.System.getInt(
                            view.getContext().getContentResolver(),
                            Settings.System.HAPTIC_FEEDBACK_ENABLED,
                            1);
        } catch (RuntimeException ignored) {
        }
        request(
                visible,
                view.isHapticFeedbackEnabled(),
                learnedStrength,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                new Feedback() {
                    @Override
                    public boolean vibrator() {
                        return vibrateTouch(view.getContext());
                    }

                    @Override
                    public boolean framework() {
                        return view.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                });
    }

    /**
     * Returns how the confirmation was delivered.
     */
    static int request(
            boolean visible,
            boolean controlEnabled,
            int learnedStrength,
            boolean preferDirectVibrator,
            Feedback feedback) {
        // Any of these skips feedback without calling either route.
        if (!visible || !controlEnabled || learnedStrength == 0 || feedback == null) {
            return SKIPPED;
        }
        // The vibrator-first path needs a readable setting; with -1 the framework path runs and
        // the vibrator fallback is refused. E.g. preferDirect true, strength 1, vibrator false,
        // framework true gives FRAMEWORK.
        if (preferDirectVibrator && learnedStrength >= 0) {
            int direct = vibrator(feedback);
            if (direct > 0) {
                return VIBRATOR;
            }
            // A runtime failure other than a permission error ends the attempt without trying the
            // other route.
            if (direct < 0) {
                return SKIPPED;
            }
            return framework(feedback) > 0 ? FRAMEWORK : SKIPPED;
        }
        int frameworkResult = framework(feedback);
        if (frameworkResult > 0) {
            return FRAMEWORK;
        }
        // Falls back to the vibrator only when the framework returned false without throwing and
        // the setting was read.
        if (frameworkResult < 0 || learnedStrength < 0) {
            return SKIPPED;
        }
        return vibrator(feedback) > 0 ? VIBRATOR : SKIPPED;
    }

    private static int vibrator(Feedback feedback) {
        try {
            return feedback.vibrator() ? 1 : 0;
        } catch (SecurityException ignored) {
            return 0;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static int framework(Feedback feedback) {
        try {
            return feedback.framework() ? 1 : 0;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Returns false without vibrating when VIBRATE is not granted or no vibrator exists; Android
     * 12+ takes the default vibrator from VibratorManager, earlier versions the legacy service.
     */
    private static boolean vibrateTouch(Context context) {
        if (context.checkSelfPermission(Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        VibratorManager manager = null;
        Vibrator vibrator;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager = (VibratorManager)
                        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            }
            @SuppressWarnings("deprecation")
            Vibrator legacy = manager == null
                    ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)
                    : null;
            vibrator = manager == null ? legacy : manager.getDefaultVibrator();
            if (vibrator == null || !vibrator.hasVibrator()) {
                return false;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        // Effect by API level: a predefined heavy click from Android 10, a 20 ms one-shot at
        // default amplitude on 8 and 9, and the plain 20 ms call before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                effect = VibrationEffect.createPredefined(
                        VibrationEffect.EFFECT_HEAVY_CLICK);
            } else {
                effect = VibrationEffect.createOneShot(
                        20,
                        VibrationEffect.DEFAULT_AMPLITUDE);
            }
            // Android 13+ tags the vibration with touch usage; earlier versions pass audio
            // attributes instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                        effect,
                        new VibrationAttributes.Builder()
                                .setUsage(VibrationAttributes.USAGE_TOUCH)
                                .build());
            } else {
                vibrator.vibrate(effect, touchAudio());
            }
        } else {
            vibrator.vibrate(20, touchAudio());
        }
        return true;
    }

    /**
     * Sonification audio attributes that classify the vibration on versions before Android 13.
     */
    @SuppressWarnings("deprecation")
    private static AudioAttributes touchAudio() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
