/*
 * Pairs a charset with the byte order mark written before text encoded in it. Two shared instances
 * cover UTF-8, one without a mark and one with.
 */
package io.miraria.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * A charset together with the byte order mark, if any, that is written in front of encoded text.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class StreamCharset {

    public static final StreamCharset UTF8 = new StreamCharset(StandardCharsets.UTF_8, new byte[0]);

    public static final StreamCharset UTF8_BOM =
            new StreamCharset(StandardCharsets.UTF_8, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

    private final Charset charset;
    private final byte[] byteOrderMark;

    /**
     * The result is the mark followed by the encoded content. "A" with UTF8_BOM gives EF BB BF 41,
     * four bytes. An empty string gives just the mark, or an empty array for UTF8.
     */
    public byte[] toBytes(String s) {
        var content = s.getBytes(charset);
        var bytes = new byte[byteOrderMark.length + content.length];
        System.arraycopy(byteOrderMark, 0, bytes, 0, byteOrderMark.length);
        System.arraycopy(content, 0, bytes, byteOrderMark.length, content.length);
        return bytes;
    }
}
