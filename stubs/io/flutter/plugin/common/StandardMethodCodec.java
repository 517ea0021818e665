// Stand-in for the Flutter engine's StandardMethodCodec (not served here): names the codec, encodes nothing.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
