package kd.bos.entity.plugin.args;

/** Stand-in for the host platform: the event that opens an operation, before anything else. */
public class InitOperationArgs {
}
