// Writes the stand-in art for the images that the tree lacks (run from the project root: java tools/StandInArt.java):
// one solid shape each, in colours that tell them apart. An XML shape where the code only shows the image, a small
// PNG or JPEG where code decodes it or casts it to a bitmap. Colours are ARGB without the alpha (always ff).
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class StandInArt {
    static final String DRAWABLE = "src/main/res/drawable/", ASSETS = "src/main/assets/data/";
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    static final String NS = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";
    static final Map<String, String> used = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // the store app's tabs: NAME unselected, NAME_light selected, tab_host_focus_NAME picks one by the tab's state
        String[][] tabs = {{"showall", "90caf9", "1e88e5"}, {"index", "ce93d8", "8e24aa"}, {"manage", "a5d6a7", "43a047"},
                {"aboutus", "ffcc80", "fb8c00"}, {"category", "80cbc4", "00897b"}};
        for (String[] t : tabs) {
            icon(t[0], t[1], 24, 6);
            icon(t[0] + "_light", t[2], 24, 6);
            write("tab_host_focus_" + t[0], "<selector " + NS + ">\n"
                    + "    <item android:state_selected=\"true\" android:drawable=\"@drawable/" + t[0] + "_light\" />\n"
                    + "    <item android:drawable=\"@drawable/" + t[0] + "\" />\n</selector>\n");
        }
        // button backgrounds (white text on them): normal, pressed; disabled is grey
        button("btn_bkgrnd_default", "1976d2", "0d47a1");
        button("btn_bkgrnd_lottery_start", "d32f2f", "b71c1c");
        button("btn_bkgrnd_refresh", "388e3c", "1b5e20");
        button("btn_bkgrnd_search", "e64a19", "bf360c");
        button("btn_bkgrnd_default_inverse", "e3f2fd", "bbdefb"); // dark text on it
        write("chkbx_bkgrnd_default", "<selector " + NS + ">\n"
                + "    <item android:state_checked=\"true\">" + shape("rectangle", "2e7d32", 20, 20, 3) + "</item>\n"
                + "    <item>" + shape("rectangle", "cfd8dc", 20, 20, 3) + "</item>\n</selector>\n");
        // backgrounds: no size of their own
        background("btn_big_normal_normal", "0288d1", 4);
        background("background_holo_light", "eceff1", 0);
        background("background_inner", "e8eaf6", 0);
        background("mobile_bg", "e1f5fe", 0);
        background("share_bgx", "e8f5e9", 0);
        background("tab", "cfd8dc", 0);
        background("rect_solid", "64b5f6", 0);
        background("rect_solid_second", "ffa726", 0);
        write("rect_hollow", "<shape " + NS + " android:shape=\"rectangle\">\n"
                + "    <stroke android:width=\"1dp\" android:color=\"#ff90a4ae\" />\n</shape>\n");
        write("progress_horizontal_default", "<layer-list " + NS + ">\n"
                + "    <item android:id=\"@android:id/background\">" + shape("rectangle", "cfd8dc", 0, 0, 2) + "</item>\n"
                + "    <item android:id=\"@android:id/progress\"><clip>" + shape("rectangle", "43a047", 0, 0, 2) + "</clip></item>\n"
                + "</layer-list>\n");
        // icons and pictures: name, colour, size (dp), corner radius (-1: oval)
        Object[][] icons = {
                {"arrows", "546e7a", 16, 2}, {"check", "66bb6a", 24, -1}, {"check_light", "c5e1a5", 24, -1},
                {"chevron_circle_down", "26a69a", 24, -1}, {"chevron_circle_up", "5e35b1", 24, -1},
                {"close", "e53935", 32, -1}, {"delete", "c62828", 24, 4}, {"delete_light", "ef9a9a", 24, 4},
                {"download_light", "9fa8da", 24, 4}, {"driver", "6d4c41", 24, 4}, {"finish_image", "9ccc65", 48, 8},
                {"ic_launcher", "b71c1c", 48, 10}, {"integr", "ffb300", 24, -1}, {"lottery_alert", "ffa000", 24, -1},
                {"lottery_rate", "ec407a", 24, 4}, {"lottery_start", "f4511e", 64, -1}, {"lottery_start_light", "ff8a65", 64, -1},
                {"multimedia", "7e57c2", 24, 4}, {"multimedia_pressed", "4527a0", 24, 4}, {"music", "d81b60", 24, 4},
                {"pause", "ffca28", 24, 4}, {"pause_light", "ffe082", 24, 4}, {"phone_bg", "00acc1", 24, 4},
                {"rating_off", "bdbdbd", 16, -1}, {"refresh", "2e7d32", 24, 4}, {"refresh_light", "81c784", 24, 4},
                {"search", "ef6c00", 24, 4}, {"search_light", "ffab91", 24, 4}, {"video", "ff7043", 24, 4},
                {"warning", "fdd835", 24, -1},
                // the market app's own
                {"ic_app", "2e8b57", 48, 10}, {"ic_add", "00838f", 48, 8}, {"ic_notification_default", "5c6bc0", 48, 8},
                {"ic_explorer_apk", "7cb342", 40, 6}, {"ic_explorer_others", "90a4ae", 40, 6},
                {"ic_explorer_text", "42a5f5", 40, 6}, {"ic_folder", "ffd54f", 40, 6}, {"ic_folder_default", "a1887f", 40, 6},
                {"icon_apk_default", "c0ca33", 40, 6}, {"icon_clear_apk_type", "009688", 40, 6},
                {"icon_clear_cache_type", "ef5350", 40, 6}, {"icon_clear_default", "29b6f6", 40, 6},
                {"icon_group_down", "78909c", 24, 4}, {"icon_group_up", "3949ab", 24, 4},
                {"ic_sign_normal", "cccccc", 8, -1}, {"ic_sign_selected", "2fa84f", 8, -1}};
        for (Object[] i : icons) {
            icon((String) i[0], (String) i[1], (Integer) i[2], (Integer) i[3]);
        }
        // a small badge in the lower right corner of the 40dp box it is shown in
        write("download", "<inset " + NS + " android:insetLeft=\"20dp\" android:insetTop=\"20dp\">\n"
                + "    " + shape("rectangle", "283593", 20, 20, 4) + "\n</inset>\n");
        // the lottery: three frames of the marquee ring, the wheel inside it, the pointer from the centre up (300dp box)
        String[] frames = {"ff6f00", "ad1457", "6a1b9a"};
        for (int i = 0; i < frames.length; i++) {
            background("roulette_frame_" + (i + 1), frames[i], 0, "oval", 300, 300);
        }
        write("roulette", "<layer-list " + NS + ">\n    <item android:left=\"30dp\" android:top=\"30dp\" android:right=\"30dp\""
                + " android:bottom=\"30dp\">" + shape("oval", "fff176", 240, 240, 0) + "</item>\n</layer-list>\n");
        write("lottery_pointer", "<layer-list " + NS + ">\n    <item android:left=\"145dp\" android:top=\"40dp\" android:right=\"145dp\""
                + " android:bottom=\"150dp\">" + shape("rectangle", "1a237e", 10, 110, 5) + "</item>\n</layer-list>\n");
        background("youwin", "ffd740", 12, "rectangle", 160, 80);
        background("img_logo", "d84315", 8, "rectangle", 96, 48);

        // decoded as bitmaps: the widgets' default icons, the ad wall's icon, the clean-up finish mark, the empty icon
        String[] defaults = {"common", "42a5f5", "66bb6a", "ffa726", "ab47bc", "movie", "ef5350", "f48fb1", "7e57c2", "3949ab",
                "play", "26c6da", "00897b", "9ccc65", "d4e157", "tool", "8d6e63", "78909c", "ffca28", "ff7043"};
        for (int g = 0; g < defaults.length; g += 5) {
            for (int i = 1; i <= 4; i++) {
                image(DRAWABLE + "ic_default_" + defaults[g] + "_" + i + ".png", defaults[g + i], 48, 48, "png");
            }
        }
        image(DRAWABLE + "iv_aitaobao.png", "e65100", 48, 48, "png");
        image(DRAWABLE + "icon_clear_finish.png", "43a047", 32, 32, "png");
        image(DRAWABLE + "empty_icon.png", "e0e0e0", 96, 96, "png");
        new File(DRAWABLE + "ic_app.png").delete();
        // values/drawables.xml keeps the colours that show and differ already; the others are files now
        StringBuilder values = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/res/values/drawables.xml"), StandardCharsets.UTF_8)) {
            String name = line.replaceAll(".*name=\"([^\"]*)\".*", "$1");
            if (line.equals(name) || !new File(DRAWABLE + name + ".xml").exists()) {
                values.append(line).append('\n');
            }
        }
        Files.write(Paths.get("src/main/res/values/drawables.xml"), values.toString().getBytes(StandardCharsets.UTF_8));
        // the market home's head picture and its four guides (data.json names them)
        image(ASSETS + "img/head.jpg", "00897b", 32, 16, "jpg");
        String[] guides = {"42a5f5", "ab47bc", "66bb6a", "ffa726"};
        for (int i = 0; i < guides.length; i++) {
            image(ASSETS + "climg/" + (i + 1) + ".jpg", guides[i], 16, 8, "jpg");
        }
    }

    static String shape(String kind, String rgb, int w, int h, int radius) {
        return "<shape android:shape=\"" + kind + "\"><solid android:color=\"#ff" + rgb + "\" />"
                + (radius > 0 && kind.equals("rectangle") ? "<corners android:radius=\"" + radius + "dp\" />" : "")
                + (w > 0 ? "<size android:width=\"" + w + "dp\" android:height=\"" + h + "dp\" />" : "") + "</shape>";
    }

    static void icon(String name, String rgb, int size, int radius) throws Exception {
        background(name, rgb, radius, radius < 0 ? "oval" : "rectangle", size, size);
    }

    static void background(String name, String rgb, int radius) throws Exception {
        background(name, rgb, radius, "rectangle", 0, 0);
    }

    static void background(String name, String rgb, int radius, String kind, int w, int h) throws Exception {
        write(name, "<shape " + NS + " android:shape=\"" + kind + "\">\n    <solid android:color=\"#ff" + rgb + "\" />\n"
                + (radius > 0 ? "    <corners android:radius=\"" + radius + "dp\" />\n" : "")
                + (w > 0 ? "    <size android:width=\"" + w + "dp\" android:height=\"" + h + "dp\" />\n" : "")
                + "</shape>\n");
        String other = used.put(rgb, name);
        if (other != null) {
            System.out.println("same colour: " + name + " " + other);
        }
    }

    static void button(String name, String normal, String pressed) throws Exception {
        write(name, "<selector " + NS + ">\n"
                + "    <item android:state_enabled=\"false\">" + shape("rectangle", "757575", 0, 0, 4) + "</item>\n"
                + "    <item android:state_pressed=\"true\">" + shape("rectangle", pressed, 0, 0, 4) + "</item>\n"
                + "    <item>" + shape("rectangle", normal, 0, 0, 4) + "</item>\n</selector>\n");
    }

    static void write(String name, String xml) throws Exception {
        Files.write(Paths.get(DRAWABLE + name + ".xml"), (HEAD + xml).getBytes(StandardCharsets.UTF_8));
    }

    static void image(String path, String rgb, int w, int h, String format) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int color = new Color(Integer.parseInt(rgb, 16)).getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, color);
            }
        }
        ImageIO.write(image, format, new File(path));
    }
}
