package tea;

/**
 * The Tiny Encryption Algorithm (Wheeler and Needham), 32 cycles on 64-bit blocks, over the
 * 128-bit key the caller passes. encrypt puts the clear length in front and pads to whole blocks;
 * decrypt reverses it.
 */
public class TEA {
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;
    private final int[] key = new int[4];

    /**
     * The key is the first 16 bytes given; a shorter key is padded with zeros.
     */
    public TEA(byte[] keyBytes) {
        byte[] padded = new byte[16];
        // Bytes past the 16th are ignored.
        System.arraycopy(keyBytes, 0, padded, 0, Math.min(16, keyBytes.length));
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(padded, i * 4);
        }
    }

    public byte[] encrypt(byte[] clear) {
        int length = 4 + clear.length;
        // A 4-byte length comes first, then the clear bytes, rounded up to whole 8-byte blocks
        // with zero bytes. 5 clear bytes make 9, which rounds to 16; empty input gives one block.
        byte[] buffer = new byte[(length + 7) / 8 * 8];
        // The length is big-endian, as readInt in decrypt expects.
        writeInt(buffer, 0, clear.length);
        System.arraycopy(clear, 0, buffer, 4, clear.length);
        for (int i = 0; i < buffer.length; i += 8) {
            encipher(buffer, i);
        }
        return buffer;
    }

    /**
     * Returns null when the bytes are not whole blocks or the stored length does not fit.
     */
    public byte[] decrypt(byte[] crypt) {
        if (crypt.length < 8 || crypt.length % 8 != 0) {
            return null;
        }
        byte[] buffer = crypt.clone();
        for (int i = 0; i < buffer.length; i += 8) {
            decipher(buffer, i);
        }
        int length = readInt(buffer, 0);
        // Only the length is checked. Any deciphered length that fits is accepted, and the bytes
        // are returned.
        if (length < 0 || length > buffer.length - 4) {
            return null;
        }
        byte[] clear = new byte[length];
        System.arraycopy(buffer, 4, clear, 0, length);
        return clear;
    }

    private void encipher(byte[] buffer, int offset) {
        int v0 = readInt(buffer, offset);
        int v1 = readInt(buffer, offset + 4);
        int sum = 0;
        for (int i = 0; i < CYCLES; i++) {
            sum += DELTA;
            // >>> is needed because Java ints are signed; >> would carry the sign bit into the
            // shifted word.
            v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
        }
        writeInt(buffer, offset, v0);
        writeInt(buffer, offset + 4, v1);
    }

    private void decipher(byte[] buffer, int offset) {
        int v0 = readInt(buffer, offset);
        int v1 = readInt(buffer, offset + 4);
        // sum starts where encipher's loop ended. Int overflow wraps the product the same way as
        // 32 additions.
        int sum = DELTA * CYCLES;
        for (int i = 0; i < CYCLES; i++) {
            // The halves are undone in reverse order: v1 first, then v0, and sum drops after each
            // round.
            v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            sum -= DELTA;
        }
        writeInt(buffer, offset, v0);
        writeInt(buffer, offset + 4, v1);
    }

    /**
     * The byte order is big-endian: bytes 00 00 01 02 read as 258.
     */
    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }
}
