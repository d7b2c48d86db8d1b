/*
 * Maps between the two screen presentations, their stored strings and the orientation to use;
 * landscape translation is the only non-facing mode.
 */
package com.shop.fasttranslate;

public final class ScreenPresentationPolicy {
    public enum Presentation { PORTRAIT_FACING, LANDSCAPE_TRANSLATION }
    public enum Orientation { PORTRAIT, LANDSCAPE }

    private ScreenPresentationPolicy() {}

    /** Restores the saved screen mode; anything else falls back to the portrait default. */
    public static Presentation restore(String savedPresentation, Boolean legacyFacingOverride) {
        return "landscape-translation".equals(savedPresentation)
            ? Presentation.LANDSCAPE_TRANSLATION
            : Presentation.PORTRAIT_FACING;
    }

    public static Presentation toggle(Presentation current) {
        // Flips between the two modes; a null current value toggles to landscape translation.
        return current == Presentation.LANDSCAPE_TRANSLATION
            ? Presentation.PORTRAIT_FACING
            : Presentation.LANDSCAPE_TRANSLATION;
    }

    public static boolean facingMode(Presentation presentation) {
        return presentation != Presentation.LANDSCAPE_TRANSLATION;
    }

    public static Orientation orientation(Presentation presentation, boolean accessibilityFollowsSystem) {
        // Portrait wins whenever accessibility follows the system, so LANDSCAPE_TRANSLATION with
        // true still yields PORTRAIT.
        return accessibilityFollowsSystem || facingMode(presentation)
            ? Orientation.PORTRAIT
            : Orientation.LANDSCAPE;
    }

    public static String serializedValue(Presentation presentation) {
        // Emits exactly the string restore recognises, so saving and then restoring keeps the
        // mode.
        return presentation == Presentation.LANDSCAPE_TRANSLATION
            ? "landscape-translation"
            : "portrait-facing";
    }
}
