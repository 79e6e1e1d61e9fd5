/*
 * Sends JSON arrays to report endpoints inside an encrypted envelope. Both report methods
 * serialize the array and encrypt it with triple-DES, using a key and IV derived from the current
 * time. They wrap the result as {"content":{"createTime":t,"msg":cipher}}, attach a checksum over
 * the start of that JSON, post it, and parse the response as a JSON object. Any failure on that
 * path, whether network, crypto or JSON, surfaces as ReportException.
 */
package garvorio;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DxbbReporter {
    private static final boolean debug = EngineConfig.debugEnabled;
    private final static byte[] keyPrefix = new byte[] {
    };
    
    /**
     * Posts to the report URL; the server must return a JSON object, or the parse failure is
     * thrown as ReportException.
     */
    public static JSONObject report(Context context, JSONArray array) throws ReportException {
        if (debug) {
            YhdsLog.debug("DxbbReporter", "report: " + array);
        }
        
        try {
            String url = ServerUrls.reportUrl;
            
            String json = array.toString();
            long createTime = System.currentTimeMillis();
            String msg = encrypt(json, createTime);
            
            JSONObject body = new JSONObject();
            body.put("createTime", createTime);
            body.put("msg", msg);
            
            JSONObject payload = new JSONObject();
            payload.put("content", body);
            String query = payload.toString();
            
            String check = buildChecksum(query);
            String result = HttpClient.post(context, url, query, check);
            return new JSONObject(result);
        } catch (Exception e) {
            if (debug) {
                YhdsLog.warnWithException("DxbbReporter", "report failed", e);
            }
            
            throw new ReportException(e);
        }
    }
    
    /**
     * Builds the same envelope as report, but posts to the SMS-scan URL and passes offset and
     * length on to HttpClient.postWithRange.
     */
    public static JSONObject reportWithRange(Context context, JSONArray array, int offset, int length)
            throws ReportException {
        if (debug) {
            YhdsLog.debug("DxbbReporter", "report: " + array);
        }
        
        try {
            String url = ServerUrls.scanSmsUrl;
            
            String json = array.toString();
            // The same timestamp goes into the envelope and into the key and IV, which ties the
            // ciphertext to the createTime field sent beside it.
            long createTime = System.currentTimeMillis();
            String msg = encrypt(json, createTime);
            
            JSONObject body = new JSONObject();
            body.put("createTime", createTime);
            body.put("msg", msg);
            
            JSONObject payload = new JSONObject();
            payload.put("content", body);
            String query = payload.toString();
            
            String check = buildChecksum(query);
            String result = HttpClient.postWithRange(context, url, query, check, offset, length);
            return new JSONObject(result);
        } catch (Exception e) {
            if (debug) {
                YhdsLog.warnWithException("DxbbReporter", "report failed", e);
            }
            
            throw new ReportException(e);
        }
    }
    
    /**
     * Checked wrapper for every failure in report and reportWithRange, with the original exception
     * kept as the cause.
     */
    public static class ReportException extends Exception {
        public ReportException(Throwable t) {
            super(t);
        }
    }
    
    /**
     * Builds a 24-byte DESede key: the prefix bytes first, then the 8 big-endian bytes of
     * createTime, with any unfilled bytes left zero. The same 8 time bytes serve as the CBC IV,
     * matching DESede's 8-byte block. The content is encoded with the platform default charset,
     * and the ciphertext is turned into a string by HashUtil.encode.
     */
    public static String encrypt(String content, long createTime) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] randomKey = new byte[24];
        System.arraycopy(keyPrefix, 0, randomKey, 0, keyPrefix.length);
        byte[] sep = toBigEndianBytes(createTime);
        System.arraycopy(sep, 0, randomKey, keyPrefix.length, sep.length);
        byte[] iv = sep;
        
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        Key key = keyFactory.generateSecret(new DESedeKeySpec(randomKey));
        des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] ciphertext = des.doFinal(content.getBytes());
        return HashUtil.encode(ciphertext);
    }
    
    /**
     * Puts the most significant byte first; for example, 1 becomes 00 00 00 00 00 00 00 01.
     */
    private static byte[] toBigEndianBytes(long l) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(l);
        return bb.array();
    }
    
    /**
     * Builds the check string: "checkStr=" followed by the hash of the first
     * 50 characters of the query.
     */
    public static String buildChecksum(String query) throws NoSuchAlgorithmException {
        // Caps the hashed prefix at 50 characters: a 30-character query is hashed whole, while a
        // 120-character one is hashed only through index 49.
        int len = query.length() > 50 ? 50 : query.length();
        String what = query.substring(0, len);
        return "checkStr=" + HashUtil.md5(what + "");
    }
}
