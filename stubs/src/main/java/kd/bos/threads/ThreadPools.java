package kd.bos.threads;

/** Stand-in for the host platform: background tasks; here a task runs at once, in the calling thread. */
public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
