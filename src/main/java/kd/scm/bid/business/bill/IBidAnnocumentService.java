package kd.scm.bid.business.bill;

import java.util.Date;

/**
 * 招标公告服务
 */
public interface IBidAnnocumentService {

    /**
     * 把公告的投标报名截止时间改为给定时间
     */
    void newChangeAnnoComAndDate(long announcementId, Date enrollDeadline);
}
