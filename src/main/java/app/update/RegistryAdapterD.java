/*
 * Exposes one shared encoder instance, created with its single field descriptor on first class
 * use; encode never writes to the context and always throws the exception
 * StringUtils.unexpectedValue builds from the value.
 */
package app.update;

import com.google.firebase.encoders.ObjectEncoder;

import util.StringUtils;

public final class RegistryAdapterD implements ObjectEncoder {
    public static final RegistryAdapterD INSTANCE;
    // Field descriptor for tag 1; encoding itself is not supported.
    static {
        RegistryAdapterD instance = new RegistryAdapterD();
        INSTANCE = instance;
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw StringUtils.unexpectedValue(value);
    }
}
