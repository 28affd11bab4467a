package kd.bos.coderule.api;

/** Stand-in for the host platform: a numbering rule of an entity. No rules are set up here. */
public class CodeRuleInfo {

    private boolean isNonBreak;

    public boolean getIsNonBreak() {
        return isNonBreak;
    }
}
