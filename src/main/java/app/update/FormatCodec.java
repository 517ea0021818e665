package app.update;

import java.io.IOException;

import util.StringUtils;

public final class FormatCodec implements u2.d_2 {
    public static final FormatCodec INSTANCE;
    public static final u2.c_2 FORMAT;
    static {
        FormatCodec instance = new FormatCodec();
        INSTANCE = instance;
        FORMAT = new u2.c_2("format", StringUtils.unmodifiableCopy(StringUtils.annotationMap(FieldTag.class, new FieldTagImpl(1, TagEncoding.DEFAULT))));
    }

    @Override
    public final void a(Object value, Object context) throws IOException {
        u2.e_2 encoderContext = (u2.e_2) context;
        encoderContext.d(FORMAT, ((FormatInfo) value).format);
    }
}
