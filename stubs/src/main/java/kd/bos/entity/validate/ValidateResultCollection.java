package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host platform: the results of the checks that raised messages in an operation. */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    /** The messages of all checks, one a line; empty when there are none. */
    public String getMessage() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
