/*
 * Turns an object into bytes by looking up an encoder for its class in maps filled through the
 * Builder. The Builder collects object encoders per class and hands them, with a fallback, to a
 * new StreamEncoder. Each encode call builds a fresh DataEncoderContext over the given stream with
 * those maps, so no output state is kept between calls.
 */
package app.encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.encoders.EncodingException;
import app.encoder.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

/**
 * Encodes objects to an output stream using encoders registered by type.
 */
@SuppressWarnings({
        "unused", "unchecked"
})
public class StreamEncoder {

    /** Collects the encoders to use per type and builds a {@link StreamEncoder}. */
    public static final class Builder implements EncoderConfig<Builder> {

        /**
         * Default for classes with no registered encoder: it throws EncodingException naming the
         * value's canonical class name.
         */
        private static final ObjectEncoder<Object> FALLBACK_ENCODER =
                (value, context) -> throwNoEncoderFound(value, context);
        private final Map<Class<?>, ObjectEncoder<?>> encoders = new HashMap<>();
        private final Map<Class<?>, ValueEncoder<?>> valueEncoders =
                new HashMap<>();
        private ObjectEncoder<Object> fallbackEncoder = FALLBACK_ENCODER;

        private static void throwNoEncoderFound(Object o, ObjectEncoderContext context) {
            throw new EncodingException(
                    "Couldn't find encoder for type " + o.getClass().getCanonicalName());
        }

        public StreamEncoder build() {
            // Copies both maps so that later registrations on this builder don't change an encoder
            // that is already built; the fallback is passed as is.
            return new StreamEncoder(
                    new HashMap<>(encoders), new HashMap<>(valueEncoders), fallbackEncoder);
        }

        /**
         * Equivalent to {@code configurator.configure(this)}.
         *
         * <p>Useful for chaining.
         */
        public Builder configure(Configurator configurator) {
            configurator.configure(this);
            return this;
        }

        @Override
        public <U> Builder registerEncoder(Class<U> from, ObjectEncoder<? super U> jsonEncoder) {
            encoders.put(from, jsonEncoder);
            // Removing any value encoder for the same class leaves one encoder per type, so the
            // latest registration wins.
            valueEncoders.remove(from);
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final Map<Class<?>, ObjectEncoder<?>> encoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;

    // Keeps the maps it is given without copying; build already passes fresh copies.
    StreamEncoder(
            Map<Class<?>, ObjectEncoder<?>> encoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders,
            ObjectEncoder<Object> fallbackEncoder) {
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public void encode(Object object, OutputStream output) throws IOException {
            DataEncoderContext objectEncoderContext =
                    new DataEncoderContext(output, encoders, valueEncoders, fallbackEncoder);
            objectEncoderContext.encode(object);
    }
    
    public byte[] encodeToBytes(Object object)
    {
		// Buffers the whole encoding in memory and returns it as one array.
		ByteArrayOutputStream b = new ByteArrayOutputStream();  
		try {
			encode(object, b);
		} catch (IOException ex) {
			
		};
		return b.toByteArray();
    }
}
