package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the host platform: a message a check raised against one bill. */
public class ValidationErrorInfo extends OperateErrorInfo {

    private final int dataEntityIndex;

    /**
     * The host's class keeps validatorKey, pkValue, rowIndex and errorCode; this stub drops them.
     */
    public ValidationErrorInfo(String validatorKey, Object pkValue, int dataIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(title, message, level);
        this.dataEntityIndex = dataIndex;
    }

    /** The position of the bill among the bills of the operation. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
