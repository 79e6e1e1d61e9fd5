package com.evreria.cathaymarket.service.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evreria.cathaymarket.util.MktUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import storeserver.Router;

/**
 * The router link over UDP: the app's frames (81 7E | cmd | len | data | crc16) through its MINA encoder and
 * decoder, against a router stand-in on this machine that frames its answers with the same MktUtil.crc16.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterLinkTest {
    private DatagramSocket router;
    private MktRouterCommMgr mgr;

    @Before
    public void setUp() throws Exception {
        router = new DatagramSocket(8801, InetAddress.getByName("127.0.0.1"));
        router.setSoTimeout(5000);
        mgr = new MktRouterCommMgr();
        mgr.init("127.0.0.1");
    }

    @After
    public void tearDown() {
        mgr.release();
        router.close();
    }

    /** Receives one frame, checks its CRC, returns cmd + data. */
    private DatagramPacket receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        router.receive(p);
        byte[] f = Arrays.copyOf(p.getData(), p.getLength());
        assertEquals(MktUtil.crc16(Arrays.copyOf(f, f.length - 2)), ByteBuffer.wrap(f, f.length - 2, 2).getShort());
        p.setData(Arrays.copyOfRange(f, 2, f.length - 2));
        return p;
    }

    @Test
    public void frameChecksumIsTheCrc16OfPolynomial8005() throws Exception {
        // the check value of "123456789"
        assertEquals((short) 0xFEE8, MktUtil.crc16("123456789".getBytes("US-ASCII")));
    }

    @Test
    public void routerGivesDeviceIdThenAppAsksForVerification() throws Exception {
        DatagramPacket ask = receive();
        // DOWNLOAD_CONFIG asking for config 01 (device id)
        assertArrayEquals(new byte[] {0x22, 0x38, 0, 1, 0x01}, ask.getData());

        byte[] reply = {0x01, 8, 'A', 'B', ':', 'C', 'D', ':', 'E', 'F', 0x02, 4, 0x5F, 0, 0, 0};
        router.send(new DatagramPacket(Router.frame(0x2238, reply), reply.length + 8, ask.getSocketAddress()));

        // REQUEST_VERIFY, empty
        assertArrayEquals(new byte[] {0x22, 0x34, 0, 0}, receive().getData());
        assertEquals("ab-cd-ef", mgr.getDevId());
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        DatagramPacket ask = receive();
        byte[] bad = Router.frame(0x2238, new byte[] {0x01, 2, 'A', 'B'});
        bad[bad.length - 1] ^= 1;
        router.send(new DatagramPacket(bad, bad.length, ask.getSocketAddress()));

        router.setSoTimeout(1000);
        try {
            receive();
            throw new AssertionError("the app answered a corrupt frame");
        } catch (SocketTimeoutException expected) {
        }
        assertNull(mgr.getDevId());
    }
}
