package kd.bos.logging;

/** Stand-in for the host platform: the business log; writes to standard error. */
public class BizLog {

    public static void log(String message) {
        System.err.println("BIZLOG " + message);
    }
}
