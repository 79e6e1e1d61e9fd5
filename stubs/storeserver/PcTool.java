/*
 * Stand-in for the store's PC tool: the program on the store's PC that readies a phone over USB (adb) for the store
 * app, written from the app's side of the link (pcserver/MktServer, ReadNativeFile, the USB codecs, ICodecConstants).
 *
 * It holds the store's files in a folder:
 *   catalog        the store's list, one tab-separated line each:
 *                    store  <store id>  <market versionCode>  <market versionName>
 *                    app    <pushType 1|2>  <category>  <appId>  <packageName>  <versionCode>  <appVersion>  <name>
 *                    music|video  <id>  <file name>  <name>
 *   apks/<packageName>.apk, images/<packageName>.png, video/<media file>, phone (the clerks: "phone,name;phone,name"),
 *   about/ (the store's about page, index.html)
 * pushUsbZip() builds index.dat from these (sizes from the files, names base64, XOR-encrypted with the app's
 * XOREncryption; the about page's addresses, offline through the app's local server) and pushes usb/usb.zip
 * (index.dat, images/, about/, usb/phone) into the phone's /sdcard/cathaymarket/usb/ as adb push would. start()
 * connects to the phone's port 8019 through adb forward (this machine's loopback), says
 * PREPARE_READY, acks every frame with INSTALLED_RESPONSE and answers START_INSTALL per file with INSTALLING, then
 * INSTALLED once the APK went to the installer (adb install) or the media file into /sdcard/cathaymarket/video/ (adb
 * push), or INSTALLED_FAIL_NOTFOUND when it holds no such file; it keeps the clerk phone from SEND_CLERK_MOBILE. Frames
 * carry the app's MktUtil.crc16; one frame goes per transfer (the app decodes one frame per read). The session stays
 * open: the app exits when it closes.
 */
package storeserver;

import com.evreria.cathaymarket.service.comm.ICodecConstants;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;
import com.evreria.ead.XOREncryption;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcTool {
    /** The phone's package installer, as adb install reaches it. */
    public interface Installer {
        void install(String packageName, File apk) throws Exception;
    }

    private static final int PORT = 8019;
    private static final long FRAME_GAP_MILLIS = 200;

    public final File dir;
    private final Installer installer;
    private OutputStream out;
    private long lastWrite;
    public volatile String clerkMobile;
    public volatile boolean connected;

    public PcTool(File dir, Installer installer) {
        this.dir = dir;
        this.installer = installer;
    }

    private List<String[]> catalog() throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, "catalog").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private File apk(String[] app) {
        return new File(dir, "apks/" + app[4] + ".apk");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** index.dat as the app reads it, built from the files held here. */
    public byte[] index() throws IOException, JSONException {
        JSONObject index = new JSONObject();
        JSONArray cates = new JSONArray(), apps = new JSONArray(), music = new JSONArray(), video = new JSONArray();
        List<String> cateNames = new ArrayList<String>();
        for (String[] r : catalog()) {
            if (r[0].equals("store")) {
                index.put("id", r[1]).put("versionCode", Integer.parseInt(r[2])).put("versionName", r[3]);
            } else if (r[0].equals("app")) {
                if (!cateNames.contains(r[2])) {
                    cateNames.add(r[2]);
                    cates.put(new JSONObject().put("catagoryName", b64(r[2])).put("catagoryId", cateNames.size())
                            .put("indexes", cateNames.size()));
                }
                apps.put(new JSONObject().put("appName", b64(r[7])).put("appUrl", r[4] + ".apk")
                        .put("appLogoUrl", r[4] + ".png").put("appSize", apk(r).length())
                        .put("appVersion", r[6]).put("appId", Integer.parseInt(r[3])).put("packageName", r[4])
                        .put("versionCode", Integer.parseInt(r[5])).put("catagoryId", cateNames.indexOf(r[2]) + 1)
                        .put("downloadNum", "0").put("indexes", apps.length() + 1)
                        .put("pushType", Integer.parseInt(r[1])));
            } else {
                (r[0].equals("music") ? music : video).put(new JSONObject().put(r[0] + "ShowName", b64(r[3]))
                        .put(r[0] + "Id", Integer.parseInt(r[1])).put(r[0] + "Name", r[2])
                        .put(r[0] + "Status", "valid").put(r[0] + "Length", new File(dir, "video/" + r[2]).length()));
            }
        }
        index.put("catagorys", cates).put("appList", apps).put("musicList", music).put("videoList", video);
        index.put("aboutUs", "http://update.market.example/page/about").put("offLineAboutUs",
                "http://localhost:" + MktConst.instance().LOCAL_HTTP_PORT + "/cache/about/index.html");
        byte[] data = index.toString().getBytes(StandardCharsets.UTF_8);
        new XOREncryption().decrypt(data);
        return data;
    }

    /** adb push of usb/usb.zip (index.dat, images/, about/, usb/phone) into the phone's /sdcard/cathaymarket/usb/. */
    public void pushUsbZip() throws IOException, JSONException {
        File usb = MktConst.instance().USB_INDEX_DIR;
        usb.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(usb, "usb.zip")))) {
            zip.putNextEntry(new ZipEntry("index.dat"));
            zip.write(index());
            zip.putNextEntry(new ZipEntry("usb/phone"));
            zip.write(Files.readAllBytes(new File(dir, "phone").toPath()));
            for (String folder : new String[] {"images", "about"}) {
                zip.putNextEntry(new ZipEntry(folder + "/"));
                File[] files = new File(dir, folder).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    zip.putNextEntry(new ZipEntry(folder + "/" + files[i].getName()));
                    zip.write(Files.readAllBytes(files[i].toPath()));
                }
            }
        }
    }

    /** Connects (adb forward tcp:8019 tcp:8019) as soon as the app listens, and runs the session on its own thread. */
    public void start() {
        Thread session = new Thread(() -> {
            Socket s = null;
            while (s == null) {
                try {
                    s = new Socket(InetAddress.getLoopbackAddress(), PORT);
                } catch (IOException e) {
                    sleep(20);
                }
            }
            try {
                out = s.getOutputStream();
                send(ICodecConstants.PREPARE_READY, "");
                connected = true;
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[6];
                    in.readFully(head);
                    byte[] frame = new byte[8 + (((head[4] & 0xff) << 8) | (head[5] & 0xff))];
                    System.arraycopy(head, 0, frame, 0, 6);
                    in.readFully(frame, 6, frame.length - 6);
                    received(frame);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "PcTool");
        session.setDaemon(true);
        session.start();
    }

    private void received(byte[] frame) throws IOException {
        int n = frame.length;
        byte[] body = Arrays.copyOf(frame, n - 2);
        short cmd = (short) (((frame[2] & 0xff) << 8) | (frame[3] & 0xff));
        if (MktUtil.crc16(body) != (short) (((frame[n - 2] & 0xff) << 8) | (frame[n - 1] & 0xff))
                || cmd == ICodecConstants.INSTALLED_RESPONSE) {
            return;
        }
        send(ICodecConstants.INSTALLED_RESPONSE, "");
        if (cmd == ICodecConstants.SEND_CLERK_MOBILE) {
            clerkMobile = new String(body, 6, body.length - 6, StandardCharsets.US_ASCII);
        } else if (cmd == ICodecConstants.START_INSTALL) {
            for (int p = 7, i = 0; i < body[6]; i++, p += 1 + body[p]) {
                String name = new String(body, p + 1, body[p], StandardCharsets.US_ASCII);
                send(ICodecConstants.INSTALLING, name);
                send(install(name), name);
            }
        }
    }

    /** adb install of an APK the app names as packageName + appId + ".apk", or adb push of a media file. */
    private short install(String name) throws IOException {
        try {
            for (String[] r : catalog()) {
                if (r[0].equals("app") && name.equals(r[4] + r[3] + ".apk") && apk(r).isFile()) {
                    installer.install(r[4], apk(r));
                    return ICodecConstants.INSTALLED;
                }
            }
            File media = new File(dir, "video/" + name);
            if (!name.endsWith(".apk") && media.isFile()) {
                Files.copy(media.toPath(), new File(MktConst.instance().CACHE_MEDIA_DIR, name).toPath());
                return ICodecConstants.INSTALLED;
            }
            return ICodecConstants.INSTALLED_FAIL_NOTFOUND;
        } catch (Exception e) {
            e.printStackTrace();
            return ICodecConstants.INSTALLED_FAIL_UNKNOWN;
        }
    }

    private synchronized void send(short cmd, String name) throws IOException {
        byte[] frame = Router.frame(cmd, name.getBytes(StandardCharsets.US_ASCII));
        sleep(lastWrite + FRAME_GAP_MILLIS - System.currentTimeMillis());
        out.write(frame);
        out.flush();
        lastWrite = System.currentTimeMillis();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
