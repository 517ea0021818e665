package app.update;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The tag and the encoding of an encoded field, kept as a property of its FieldDescriptor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldTag {
    int tag();

    TagEncoding encoding();
}
