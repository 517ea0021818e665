/*
 * Exposes one shared encoder instance, created with its two field descriptors on first class use.
 * encode never writes to the context; whatever value arrives, it throws the exception that
 * StringUtils.unexpectedValue builds from that value.
 */
package app.update;

import com.google.firebase.encoders.ObjectEncoder;

import util.StringUtils;

public final class RegistryAdapterE implements ObjectEncoder {
    public static final RegistryAdapterE INSTANCE;
    // Field descriptors for tags 1 and 2; encoding itself is not supported.
    static {
        RegistryAdapterE instance = new RegistryAdapterE();
        INSTANCE = instance;
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw StringUtils.unexpectedValue(value);
    }
}
