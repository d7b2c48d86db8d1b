/*
 * A Runnable that keeps a CloudSpeechController, a Session, a long and an int. Each run calls one
 * controller method with the session, the long and the int, in that order, and does no other work.
 */
package com.shop.fasttranslate;

public final class CloudSpeechController$$ExternalSyntheticLambda28 implements Runnable {
    public final CloudSpeechController f$0;
    public final CloudSpeechController.Session f$1;
    public final long f$2;
    public final int f$3;

    public CloudSpeechController$$ExternalSyntheticLambda28(CloudSpeechController controller,
            CloudSpeechController.Session session, long longValue, int intValue) {
        this.f$0 = controller;
        this.f$1 = session;
        this.f$2 = longValue;
        this.f$3 = intValue;
    }

    @Override
    public final void run() {
        this.f$0._lambda$startCapture$24$com_shop_fasttranslate_CloudSpeechController(this.f$1, this.f$2, this.f$3);
    }
}
