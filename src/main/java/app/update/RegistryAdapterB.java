/*
 * Exposes one shared encoder instance, created together with its field descriptors when the class
 * is first initialized. encode never writes to the context; whatever value arrives, it throws the
 * exception that StringUtils.unexpectedValue builds from that value.
 */
package app.update;

import com.google.firebase.encoders.ObjectEncoder;

import util.StringUtils;

public final class RegistryAdapterB implements ObjectEncoder {
    public static final RegistryAdapterB INSTANCE;
    // Field descriptors for tags 1 to 4; encoding itself is not supported.
    static {
        RegistryAdapterB instance = new RegistryAdapterB();
        INSTANCE = instance;
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(2, TagEncoding.DEFAULT)));
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(3, TagEncoding.DEFAULT)));
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(4, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // unexpectedValue's result is thrown, not returned, so this method never completes
        // normally.
        throw StringUtils.unexpectedValue(value);
    }
}
