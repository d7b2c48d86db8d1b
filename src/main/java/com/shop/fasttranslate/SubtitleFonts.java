/*
 * Loads the subtitle typefaces once per process and wraps the CJK runs of subtitle text in spans
 * that carry a CJK typeface. All other text keeps whichever Latin face the view sets. get builds
 * and caches the single instance. forLayout scans code points twice: first to skip spans entirely
 * for text without CJK, then to wrap each maximal run in a CjkFace. A missing regular face falls
 * back to the system sans-serif face, and a missing heavy face to the matching regular one.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

final class SubtitleFonts {
    /**
     * Created lazily under the class lock in get.
     */
    private static SubtitleFonts cached;

    /** Regular Latin face; CJK runs use the separate CJK face. */
    final Typeface latin;
    private final Typeface cjk;
    private final Typeface heavyLatin;
    private final Typeface heavyCjk;
    /**
     * True only when both heavy asset fonts loaded; otherwise one or both heavy faces equal the
     * regular ones.
     */
    private final boolean heavyPairAvailable;

    private SubtitleFonts(Context context) {
        Typeface fallback = Typeface.create("sans-serif", Typeface.NORMAL);
        latin = load(context, "fonts/Inter-Regular.ttf", fallback);
        cjk = load(context, "fonts/NotoSansSC-Regular.ttf", fallback);
        Typeface heavyLatinFont = loadOrNull(context, "fonts/GTEestiProDisplay-Bold.ttf");
        Typeface heavyCjkFont = loadOrNull(context, "fonts/FZLanTingHei-GBK.ttf");
        heavyPairAvailable = heavyLatinFont != null && heavyCjkFont != null;
        heavyLatin = heavyLatinFont != null ? heavyLatinFont : latin;
        heavyCjk = heavyCjkFont != null ? heavyCjkFont : cjk;
    }

    /**
     * Later calls ignore their context; only the first call's application context, or the given
     * context if that is null, is used to load the fonts.
     */
    static synchronized SubtitleFonts get(Context context) {
        if (cached == null) {
            Context app = context.getApplicationContext();
            cached = new SubtitleFonts(app != null ? app : context);
        }
        return cached;
    }

    private static Typeface load(Context context, String asset, Typeface fallback) {
        Typeface face = loadOrNull(context, asset);
        return face != null ? face : fallback;
    }

    /**
     * Any RuntimeException from reading or parsing the asset yields null, which callers turn into
     * a fallback face.
     */
    private static Typeface loadOrNull(Context context, String asset) {
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (RuntimeException e) {
            return null;
        }
    }


    /** Heavy or regular Latin face; CJK runs get their face from {@link #forLayout}. */
    Typeface latin(boolean heavy) { return heavy ? heavyLatin : latin; }

    boolean hasHeavyPair() { return heavyPairAvailable; }

    CharSequence forLayout(String text) { return forLayout(text, false); }

    /**
     * heavy only changes the face used for CJK spans; the rest of the text gets no span and keeps
     * the paint's face.
     */
    CharSequence forLayout(String text, boolean heavy) {
        Typeface selectedCjk = heavy ? heavyCjk : cjk;
        boolean containsCjk = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isCjk(cp)) { containsCjk = true; break; }
            i += Character.charCount(cp);
        }
        // Without CJK the original String comes back, so callers receive either a String or a
        // SpannableString.
        if (!containsCjk) return text;
        SpannableString spanned = new SpannableString(text);
        int runStart = -1;
        // runStart marks where the current run began, or is -1 outside a run.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Shared Chinese punctuation and variation selectors stay inside the CJK run.
            boolean inRun = isCjk(cp) || isSharedChinesePunctuation(cp)
                    || (cp >= 0xE0100 && cp <= 0xE01EF);
            // Shared punctuation can open a run by itself: in "“hi” 你" each curly quote becomes
            // its own CJK-face span, as does "你".
            if (inRun && runStart < 0) runStart = i;
            else if (!inRun && runStart >= 0) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps a span from growing over text inserted at its
                // edges.
                spanned.setSpan(new CjkFace(selectedCjk), runStart, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                runStart = -1;
            }
            i += Character.charCount(cp);
        }
        // Closes a run that reaches the end of the text.
        if (runStart >= 0) {
            spanned.setSpan(new CjkFace(selectedCjk), runStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanned;
    }

    /**
     * The last range covers ideographs above 0xFFFF, which is why both loops step by code point
     * rather than by char.
     */
    private static boolean isCjk(int cp) {
        return (cp >= 0x2E80 && cp <= 0x9FFF)       // CJK, kana, bopomofo, extensions A
                || (cp >= 0x1100 && cp <= 0x11FF)   // Hangul Jamo
                || (cp >= 0xA960 && cp <= 0xA97F)   // Hangul Jamo Extended-A
                || (cp >= 0xAC00 && cp <= 0xD7FF)   // Hangul Syllables + Jamo Extended-B
                || (cp >= 0xF900 && cp <= 0xFAFF)   // Compatibility ideographs
                || (cp >= 0xFE10 && cp <= 0xFE1F)   // Vertical forms
                || (cp >= 0xFE30 && cp <= 0xFE6F)   // Form variants + small punctuation
                || (cp >= 0xFF00 && cp <= 0xFFEF)   // Fullwidth forms
                || (cp >= 0x20000 && cp <= 0x3FFFF);
    }

    private static boolean isSharedChinesePunctuation(int cp) {
        return cp == 0xB7 || cp == 0x2014 || cp == 0x2018 || cp == 0x2019
                || cp == 0x201C || cp == 0x201D || cp == 0x2026;
    }

    /**
     * Because it is metric-affecting, the face applies both when text is measured and when it is
     * drawn, so line widths match what is rendered.
     */
    private static final class CjkFace extends MetricAffectingSpan {
        private final Typeface face;

        CjkFace(Typeface face) { this.face = face; }

        @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(face); }
        @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(face); }
    }
}
