package kd.scm.bid.business.bill;

import java.util.Date;

/**
 * 发标服务
 */
public interface IBidPublishService {

    /**
     * 把答疑截止时间写到立项的发标单的给定字段上
     */
    void saveAnswerDeadline(String projectId, Date deadline, String field);
}
