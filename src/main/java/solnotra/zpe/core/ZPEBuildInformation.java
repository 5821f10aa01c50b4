package solnotra.zpe.core;

/**
 * A class for holding information on the build.
 */
class ZPEBuildInformation {
    /**
     * All three build values are plain strings.
     */
    static String date = "07-08-2025";
    static String time = "22:51:17";
    static String build = "295";
}
