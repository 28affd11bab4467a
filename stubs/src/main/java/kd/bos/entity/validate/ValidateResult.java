package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform: the messages one check raised. */
public class ValidateResult {

    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }
}
