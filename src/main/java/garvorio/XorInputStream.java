package garvorio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Input stream that XORs every byte read with a repeating key.
 */
public class XorInputStream extends FilterInputStream {

    // Placeholder key bytes
    public static final byte[] encodedPayload = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    private byte[] key;
    private int keyIndex = 0;

    public XorInputStream(InputStream in, byte[] key) {
        super(in);
        this.key = key;
        keyIndex = 0;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1)
            return b;
        b ^= this.key[this.keyIndex];
        this.keyIndex = (this.keyIndex + 1) % this.key.length;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);

        if (n == -1)
            return n;

        for (int i = 0; i < n; i++) {
            buffer[offset + i] ^= this.key[this.keyIndex];
            this.keyIndex = (this.keyIndex + 1) % this.key.length;
        }

        return n;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        byte[] buffer = new byte[512];
        long read = 0;

        while (read < byteCount) {
            int toRead = (int) Math.min(buffer.length, byteCount - read);
            int r = read(buffer, 0, toRead);
            if (r == -1) {
                break;
            }
            read += r;
        }

        return read;
    }


}
