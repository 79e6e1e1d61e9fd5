// Stand-in for the maker's native library check of the SDK (not part of this project):
// it only records the settings it is given.
package garvorio;

public class LibChecker {
    static int level;
    static String licence;

    public static void setup(int checkLevel) {
        level = checkLevel;
    }

    public static void setup(String sdkLicence) {
        licence = sdkLicence;
    }
}
