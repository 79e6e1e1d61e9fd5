package garvorio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * White lists in files/: one package a line, or "prefix.*" for all packages under a prefix; '#' starts a comment.
 */
public class WhiteListReader {

    public static HashSet<String> readList(Context context, String fileName) throws IOException {
        HashSet<String> list = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new FileReader(context.getFileStreamPath(fileName)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    list.add(line);
                }
            }
        } finally {
            reader.close();
        }
        return list;
    }

    public static boolean matches(String pkg, HashSet<String> list) {
        if (list.contains(pkg)) {
            return true;
        }
        for (String entry : list) {
            if (entry.endsWith(".*") && pkg.startsWith(entry.substring(0, entry.length() - 1))) {
                return true;
            }
        }
        return false;
    }
}
