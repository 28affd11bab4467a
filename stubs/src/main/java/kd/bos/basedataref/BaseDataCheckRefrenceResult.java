package kd.bos.basedataref;

/** Stand-in for the host platform: whether one base-data object is referred to. */
public class BaseDataCheckRefrenceResult {

    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
