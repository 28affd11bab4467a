package kd.bos.entity.operate.result;

/** Stand-in for the host platform: one message of an operation. */
public interface IOperateInfo {

    /** The bill number the message is shown against, or null. */
    String getTitle();

    String getMessage();
}
