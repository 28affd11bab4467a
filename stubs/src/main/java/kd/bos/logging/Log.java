package kd.bos.logging;

/** Stand-in for the host platform: a named log. */
public interface Log {

    void info(String message);

    void error(String message, Throwable error);
}
