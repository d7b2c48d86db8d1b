/*
 * Adapts the streaming relay translation client to a single-shot callback that reports only the
 * finished text, or a fixed user-facing error message.
 */
package com.shop.fasttranslate;

/** Translates introduction text through the relay text translation client. */
public interface PhotoIntroTextTranslator extends AutoCloseable {
    interface Callback {
        void onComplete(String translatedText);
        void onError(String message);
    }

    void translate(String sourceText, String sourceLanguage,
                   String targetLanguage, Callback callback);
    void cancel();
    @Override void close();

    /**
     * Each translator owns its own TranslationClient, so cancel and close affect only that
     * instance.
     */
    static PhotoIntroTextTranslator forRelay(CloudEndpointConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("A relay configuration is required");
        }
        TranslationClient client = new TranslationClient(config);
        return new PhotoIntroTextTranslator() {
            @Override public void translate(String sourceText, String sourceLanguage,
                                             String targetLanguage, Callback terminal) {
                // Checked before contacting the client, so a missing callback fails at once
                // instead of when the answer arrives.
                if (terminal == null) {
                    throw new IllegalArgumentException(
                            "An introduction callback is required");
                }
                client.translate(sourceText, sourceLanguage, targetLanguage, "",
                        TranslationContext.empty(), true,
                        new TranslationClient.Listener() {
                            @Override public void onDelta(String translatedText,
                                                          long originalId) {
                                // Partial translations are ignored; only the complete text is delivered.
                            }
                            @Override public void onComplete(String translatedText,
                                                             long originalId,
                                                             long translationId) {
                                // Only the finished text is passed on; the original and
                                // translation ids are dropped.
                                terminal.onComplete(translatedText);
                            }
                            @Override public void onError(String message) {
                                // The client's own message is replaced by one fixed user-facing
                                // message.
                                terminal.onError("介绍翻译暂时不可用，可点喇叭重试");
                            }
                        });
            }
            @Override public void cancel() { client.cancel(); }
            @Override public void close() { client.close(); }
        };
    }
}
