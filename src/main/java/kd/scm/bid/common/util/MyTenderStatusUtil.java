/*
 * Lists the values of the tender statuses that come before a given one and are still valid.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * 我的投标状态工具
 */
public class MyTenderStatusUtil {

    /**
     * 排在给定状态之前的有效投标状态（按 MyTenderStatus 的先后，不含 getAllUnValidStatus）的取值
     */
    public static List<String> getPreviousValidStatus(MyTenderStatus status) {
        List<String> values = new ArrayList<>();
        for (MyTenderStatus previous : MyTenderStatus.values()) {
            // Order is the declaration order of MyTenderStatus, so reordering its constants
            // changes the result. The given status itself is never included.
            if (previous.ordinal() < status.ordinal() && !getAllUnValidStatus().contains(previous)) {
                values.add(previous.getValue());
            }
        }
        return values;
    }

    /**
     * 不再参与的投标状态：未邀请、未投标、已流标
     */
    public static List<MyTenderStatus> getAllUnValidStatus() {
        return List.of(MyTenderStatus.UNINVITED, MyTenderStatus.UNTENDERED, MyTenderStatus.FAILURE);
    }
}
