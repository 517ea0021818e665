package app.update;

import java.lang.annotation.Annotation;

/**
 * A FieldTag made at run time, to be given to FieldDescriptor.Builder.withProperty.
 */
public final class FieldTagImpl implements FieldTag {
    private final int tag;
    private final TagEncoding encoding;

    public FieldTagImpl(int tag, TagEncoding encoding) {
        this.tag = tag;
        this.encoding = encoding;
    }

    @Override
    public int tag() { return tag; }

    @Override
    public TagEncoding encoding() { return encoding; }

    // The descriptor keeps its properties by annotation type.
    @Override
    public Class<? extends Annotation> annotationType() { return FieldTag.class; }
}
