/*
 * Keeps one static ObjectEncoder built from MessageConfigurator.CONFIG when the class loads, and
 * encode turns any object into bytes with it.
 */
package app.wiring;

import data.model.Envelope;

import app.encoder.ObjectEncoder;

public abstract class MessageCodec {

    private static final ObjectEncoder CODEC = ObjectEncoder.builder()
            .configure(MessageConfigurator.CONFIG)
            .build();




    private MessageCodec() {
    }



    public static byte[] encode(Object context) {
        return CODEC.encodeToBytes(context);
    }

    public abstract Envelope getCodecConfig();

}
