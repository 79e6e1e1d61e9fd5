package garvorio;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ProcessUtils {

    /** {free, total} memory in KB from /proc/meminfo (free counts the page cache too); zeros when unreadable. */
    public static int[] getMemoryInfo() {
        int free = 0;
        int cached = 0;
        int total = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\\s+");
                    if (parts.length < 2) {
                        continue;
                    }
                    if (parts[0].equals("MemTotal:")) {
                        total = Integer.parseInt(parts[1]);
                    } else if (parts[0].equals("MemFree:")) {
                        free = Integer.parseInt(parts[1]);
                    } else if (parts[0].equals("Cached:")) {
                        cached = Integer.parseInt(parts[1]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | NumberFormatException e) {
            return new int[] {0, 0};
        }
        return new int[] {free + cached, total};
    }

    /** Total PSS in KB of each process. */
    public static int[] getProcessMemory(ActivityManager am, int[] pids) {
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
        int[] result = new int[pids.length];
        for (int i = 0; infos != null && i < infos.length && i < result.length; i++) {
            result[i] = infos[i].getTotalPss();
        }
        return result;
    }

    /** Package of the activity on top, or null. */
    public static String getTopPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }
}
