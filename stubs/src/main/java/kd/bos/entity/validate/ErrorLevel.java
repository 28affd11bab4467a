package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: how serious a check's message is. Both take the bill out of the
 * operation.
 */
public enum ErrorLevel {
    Error, FatalError
}
