package app.update;

import util.StringUtils;

public final class RegistryAdapterD implements u2.d_2 {
    public static final RegistryAdapterD INSTANCE;
    // Field descriptor for tag 1; encoding itself is not supported.
    static {
        RegistryAdapterD instance = new RegistryAdapterD();
        INSTANCE = instance;
        StringUtils.buildField(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT)));
    }

    @Override
    public final void a(Object value, Object context) {
        throw StringUtils.unexpectedValue(value);
    }
}
