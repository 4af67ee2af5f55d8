/*
 * Lets a value encoder write exactly one value for one field, passing it to the shared
 * DataEncoderContext along with the field and inline flag last given to reset. Callers must call
 * reset before each field, because a second add without a reset throws EncodingException.
 */
package app.encoder;

import java.io.IOException;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import app.encoder.ValueEncoderContext;

class FieldValueEncoderContext implements ValueEncoderContext {

    private final DataEncoderContext encoder;
    private FieldDescriptor currentValue;
    private boolean encoded = false;
    private boolean inline = false;

    FieldValueEncoderContext(DataEncoderContext encoder) {
        this.encoder = encoder;
    }

    /**
     * Marks the context as used, so a second add since the last reset fails instead of writing two
     * values for one field.
     */
    private void ensureSingleValue() {
        if (encoded) {
            throw new EncodingException(
                    "Cannot encode a second value in the ValueEncoderContext");
        }
        encoded = true;
    }

    void reset(FieldDescriptor field, boolean value) {
        encoded = false;
        currentValue = field;
        inline = value;
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        ensureSingleValue();
        encoder.addValue(currentValue, value, inline);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        ensureSingleValue();
        encoder.addBoolean(currentValue, value, inline);
        return this;
    }
}
