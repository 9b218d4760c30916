/*
 * Inverts every bit of each byte into a new array of the same length, so 0x0F becomes 0xF0.
 * Inverting twice restores the input, so encode and decode are the same operation.
 */
package jp.co.quavirel.cameraaccessplus;

public final class ByteInverter {
    public ByteInverter() {
    }

    public static byte[] encode(byte[] buf) {
        return invertBytes(buf);
    }

    public static byte[] decode(byte[] buf) {
        return invertBytes(buf);
    }

    private static byte[] invertBytes(byte[] buf) {
        int len = buf.length;
        byte[] encBuf = new byte[len];
        for (int i = 0; i < len; i++) {
            encBuf[i] = (byte) (buf[i] ^ 0xFFFFFFFF);
        }
        return encBuf;
    }
}
