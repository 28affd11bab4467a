package kd.bos.exception;

/** Stand-in for the host platform: a business error shown to the user; it ends the running operation. */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.bizerror");
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
