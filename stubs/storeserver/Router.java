/*
 * Stand-in for the store's router (a device): a UDP server on <store.gateway>:8801 that answers the frames the store
 * app's router link sends (MktRouterCommMgr, RouterProtocolEncoder/Decoder and the codecs under service/comm).
 * Frame: 81 7E | cmd u16 | len u16 | data | crc u16 (big-endian), the CRC by the app's MktUtil.crc16 over all before
 * it; a frame with a bad CRC or length is dropped. Each answer goes back to the sender.
 *   DOWNLOAD_CONFIG 0x2238 [ids]        -> 0x2238 TLVs of the ids it holds: 01 = device id (ascii)
 *   REQUEST_VERIFY 0x2234               -> 0x2234 token ':' key u16 (fresh random token and key)
 *   SEND_VERIFY 0x2235 checkcode u16    -> 0x2235 [1 passed / 0 failed] ':' device id; passed when the checkcode is
 *                                          the app's MktUtil.encode(token, key); a pass opens ACCESS_MINUTES of
 *                                          internet access and is followed by 0x2236 [minutes left]
 *   QUERY_REMAIN_TIME 0x2236            -> 0x2236 [minutes left of the access it granted]
 *   UPLOAD_CONFIG 0x2237 TLVs           -> kept (03 = clerk phone), no answer
 *   QUERY_STATE 0x5001                  -> 0x6001 [activated 0/1][firmware update state: 9 initial, 1 updating]
 *   MANUAL_ACTIVATION 0x5002            -> activates, 0x6002
 *   MANUAL_UPDATE_FIRMWARE 0x5003       -> starts a firmware update, 0x6003
 * It keeps the phones and verification results it got (phones, verifications) for tests to look at.
 * Start: new Router(devId).start() and stop() in tests, or by hand: java -Dstore.gateway=HOST storeserver.Router [DEVID]
 */
package storeserver;

import com.evreria.cathaymarket.util.MktUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router {
    private static final int PORT = 8801;
    public static final int ACCESS_MINUTES = 15;

    private final String devId;
    public final List<String> phones = new CopyOnWriteArrayList<String>();
    public final List<Boolean> verifications = new CopyOnWriteArrayList<Boolean>();
    private volatile boolean activated;
    private volatile int updateState = 9;
    private volatile long accessUntil;
    private byte[] token;
    private short key;
    private final Random random = new Random();
    private DatagramSocket socket;

    public Router(String devId) {
        this.devId = devId;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(PORT, InetAddress.getByName(System.getProperty("store.gateway")));
        Thread t = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "router");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
    }

    public int minutesLeft() {
        long ms = accessUntil - System.currentTimeMillis();
        return ms <= 0 ? 0 : (int) ((ms + 59999) / 60000);
    }

    private void serve() {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        while (!socket.isClosed()) {
            try {
                socket.receive(p);
                ByteBuffer in = ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength()));
                int n = in.limit();
                if (n < 8 || in.get(0) != (byte) 0x81 || in.get(1) != 0x7E || in.getShort(4) != n - 8
                        || in.getShort(n - 2) != MktUtil.crc16(Arrays.copyOf(in.array(), n - 2))) {
                    continue;
                }
                byte[] data = Arrays.copyOfRange(in.array(), 6, n - 2);
                for (byte[] answer : answer(in.getShort(2), data)) {
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one bad datagram
            }
        }
    }

    private byte[][] answer(short cmd, byte[] data) {
        switch (cmd) {
            case 0x2238:
                ByteBuffer tlv = ByteBuffer.allocate(256);
                for (byte id : data) {
                    if (id == 0x01) {
                        tlv.put(id).put((byte) devId.length()).put(devId.getBytes());
                    }
                }
                return new byte[][] { frame(0x2238, Arrays.copyOf(tlv.array(), tlv.position())) };
            case 0x2234:
                synchronized (this) {
                    token = Integer.toHexString(random.nextInt()).getBytes();
                    key = (short) random.nextInt();
                    return new byte[][] { frame(0x2234, ByteBuffer.allocate(token.length + 3).put(token)
                            .put((byte) ':').putShort(key).array()) };
                }
            case 0x2235:
                boolean passed;
                synchronized (this) {
                    passed = token != null && data.length == 2
                            && ByteBuffer.wrap(data).getShort() == MktUtil.encode(token, key);
                    token = null;
                }
                verifications.add(passed);
                byte[] result = ByteBuffer.allocate(devId.length() + 2).put((byte) (passed ? 1 : 0))
                        .put((byte) ':').put(devId.getBytes()).array();
                if (!passed) {
                    return new byte[][] { frame(0x2235, result) };
                }
                accessUntil = System.currentTimeMillis() + ACCESS_MINUTES * 60000L;
                return new byte[][] { frame(0x2235, result), frame(0x2236, new byte[] { (byte) minutesLeft() }) };
            case 0x2236:
                return new byte[][] { frame(0x2236, new byte[] { (byte) minutesLeft() }) };
            case 0x2237:
                for (int i = 0; i + 2 <= data.length; i += 2 + (data[i + 1] & 0xFF)) {
                    if (data[i] == 0x03) {
                        phones.add(new String(data, i + 2, Math.min(data[i + 1] & 0xFF, data.length - i - 2)));
                    }
                }
                return new byte[0][];
            case 0x5001:
                return new byte[][] { frame(0x6001, new byte[] { (byte) (activated ? 1 : 0), (byte) updateState }) };
            case 0x5002:
                activated = true;
                return new byte[][] { frame(0x6002, new byte[0]) };
            case 0x5003:
                updateState = 1;
                return new byte[][] { frame(0x6003, new byte[0]) };
            default:
                return new byte[0][];
        }
    }

    /** a frame as the app reads it: 81 7E | cmd | len | data | crc16 (the PC tool's over USB too) */
    public static byte[] frame(int cmd, byte[] data) {
        ByteBuffer bb = ByteBuffer.allocate(8 + data.length);
        bb.put((byte) 0x81).put((byte) 0x7E).putShort((short) cmd).putShort((short) data.length).put(data);
        bb.putShort(MktUtil.crc16(Arrays.copyOf(bb.array(), 6 + data.length)));
        return bb.array();
    }

    public static void main(String[] args) throws Exception {
        new Router(args.length > 0 ? args[0] : "00:1A:2B:3C:4D:5E").start();
        System.out.println("router on " + System.getProperty("store.gateway") + ":" + PORT + "/udp");
        Thread.currentThread().join();
    }
}
