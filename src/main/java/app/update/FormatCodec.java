/*
 * Encodes a FormatInfo with the Firebase encoders API as one field, format, carrying field tag 1
 * with default tag encoding. The shared INSTANCE and the FORMAT descriptor are built once in the
 * static initializer, and encode writes only value.format into the given context.
 */
package app.update;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class FormatCodec implements ObjectEncoder<FormatInfo> {
    public static final FormatCodec INSTANCE;
    public static final FieldDescriptor FORMAT;
    static {
        FormatCodec instance = new FormatCodec();
        INSTANCE = instance;
        FORMAT = FieldDescriptor.builder("format").withProperty(new FieldTagImpl(1, TagEncoding.DEFAULT)).build();
    }

    @Override
    public final void encode(FormatInfo value, ObjectEncoderContext context) throws IOException {
        context.add(FORMAT, value.format);
    }
}
