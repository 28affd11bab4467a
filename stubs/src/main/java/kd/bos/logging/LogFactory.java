/*
 * Logs print the level, the owner class and the message to standard error.
 */
package kd.bos.logging;

/** Stand-in for the host platform: gives logs that write to standard error. */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " - " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + " - " + message);
                if (error != null) {
                    error.printStackTrace();
                }
            }
        };
    }
}
