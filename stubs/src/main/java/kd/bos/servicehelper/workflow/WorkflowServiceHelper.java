package kd.bos.servicehelper.workflow;

/** Stand-in for the host platform: the workflow engine; none runs here, so no bill is in a process. */
public class WorkflowServiceHelper {

    public static boolean inProcess(String businessKey) {
        return false;
    }
}
