package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the host platform: an error of an operation; its title names the bill. */
public class OperateErrorInfo implements IOperateInfo {

    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(String title, String message, ErrorLevel level) {
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
