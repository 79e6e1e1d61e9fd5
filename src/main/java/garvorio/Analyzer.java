package garvorio;

import android.content.Context;

import java.util.Locale;

/**
 * 短信文本的预处理：全角字符转半角，英文转小写。分类器随后去掉空白，按字符切分关键字。
 */
public class Analyzer {
    private static Analyzer instance;

    private Analyzer() {
    }

    public static synchronized Analyzer getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new Analyzer();
        }
        return instance;
    }

    public static Analyzer create(Context context, int mode) {
        return getInstance(context, mode);
    }

    public String segment(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\u3000') {
                chars[i] = ' ';
            } else if (c >= '\uff01' && c <= '\uff5e') {
                chars[i] = (char) (c - 0xfee0);
            }
        }
        return new String(chars).toLowerCase(Locale.US);
    }
}
