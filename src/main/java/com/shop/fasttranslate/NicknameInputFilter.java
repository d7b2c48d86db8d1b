/*
 * Rejects nickname edits that NicknameInputPolicy.mayReplace disallows for the whole destination
 * text, and runs onLimit on each rejection.
 */
package com.shop.fasttranslate;

import android.text.InputFilter;
import android.text.Spanned;

final class NicknameInputFilter implements InputFilter {
    private final Runnable onLimit;
    NicknameInputFilter(Runnable onLimit) { this.onLimit = onLimit; }

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                               Spanned destination, int destinationStart, int destinationEnd) {
        String inserted = source.subSequence(sourceStart, sourceEnd).toString();
        if (NicknameInputPolicy.mayReplace(
                destination.toString(), destinationStart, destinationEnd, inserted)) {
            return null;
        }
        if (onLimit != null) onLimit.run();
        // Returning the replaced range's current text cancels the edit, while null accepts the
        // source unchanged.
        return destination.subSequence(destinationStart, destinationEnd);
    }
}
