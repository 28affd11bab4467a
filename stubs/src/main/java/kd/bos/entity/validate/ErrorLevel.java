package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: how serious a check's message is. Error and FatalError take the
 * bill out of the operation; Warning only reports.
 */
public enum ErrorLevel {
    Warning, Error, FatalError
}
