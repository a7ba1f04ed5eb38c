/*
 * A Kotlin function object that turns one byte into two hex digits, suitable as a transform for
 * joinToString.
 */
package format;

import kotlin.jvm.functions.Function1;

// A byte as two lower-case hex digits.
public final class ByteTransform implements Function1<Byte, CharSequence> {
    public final int kind;

    public ByteTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence invoke(Byte value) {
        // A negative byte still prints as two digits: -1 gives ff, because %x formats a Byte as
        // unsigned.
        return String.format("%02x", value);
    }
}
