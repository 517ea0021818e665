package util;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

/**
 * Pieces of the field encoders: a field's properties, the descriptor made of them, and the error
 * for a value that is not encoded.
 */
public final class StringUtils {
    public static Map<Class<? extends Annotation>, Annotation> annotationMap(Class<? extends Annotation> type, Annotation value) {
        return Collections.singletonMap(type, value);
    }

    // The registry adapters declare fields by their properties only, so the descriptor has no name.
    public static FieldDescriptor buildField(Map<Class<? extends Annotation>, Annotation> properties) {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("");
        for (Annotation property : properties.values()) {
            builder.withProperty(property);
        }
        return builder.build();
    }

    public static EncodingException unexpectedValue(Object value) {
        return new EncodingException("Encoding is not supported for " + value);
    }
}
