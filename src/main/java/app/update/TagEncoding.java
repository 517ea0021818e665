/*
 * The single encoding a FieldTag can name; FieldTagImpl stores it beside the tag.
 */
package app.update;

public enum TagEncoding {
    DEFAULT
}
