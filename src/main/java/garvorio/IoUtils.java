package garvorio;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Utilities for stream processing
 */
public class IoUtils {

    /**
     * Closes closeable, ignoring any exceptions.
     * Does nothing if closeable is null.
     */
    public static void closeQuietly(Reader in) {
        closeQuietly((Closeable) in);
    }

    /**
     * Closes closeable, ignoring any exceptions.
     * Does nothing if closeable is null.
     */
    public static void closeQuietly(Writer out) {
        closeQuietly((Closeable) out);
    }

    /**
     * Closes closeable, ignoring any exceptions.
     * Does nothing if closeable is null.
     */
    public static void closeQuietly(InputStream in) {
        closeQuietly((Closeable) in);
    }

    /**
     * Closes closeable, ignoring any exceptions.
     * Does nothing if closeable is null.
     */
    public static void closeQuietly(OutputStream out) {
        closeQuietly((Closeable) out);
    }

    /**
     * Closes cursor, ignoring any exceptions.
     * Does nothing if cursor is null.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor instanceof Closeable)
            closeQuietly((Closeable) cursor);
        else if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
            }
    }

    /**
     * Closes closeable, ignoring any exceptions.
     * Does nothing if closeable is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (Exception e) {
            }
    }

    /**
     * Copies all data from an InputStream to an OutputStream.
     * Returns -1 if the byte count does not fit into an int.
     */
    public static int copyStreamCount(InputStream in, OutputStream out)
            throws IOException {
        long count = copyStream(in, out);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copies all data from an InputStream to an OutputStream
     */
    public static long copyStream(InputStream in, OutputStream out)
            throws IOException {
        long total = 0;
        byte[] buffer = new byte[4096];
        int c = 0;

        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
            total += c;
        }
        return total;
    }
}
