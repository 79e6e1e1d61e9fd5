package garvorio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class BodyEncoder {

    /** Gzip of the UTF-8 text, sent with "Content-Encoding: gzip". */
    public static byte[] encode(String body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(body.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return bytes.toByteArray();
    }
}
