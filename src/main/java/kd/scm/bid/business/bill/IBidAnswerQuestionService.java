package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 答疑服务；下一环节单据的生成见 BidStepInteractiveHelper
 */
public interface IBidAnswerQuestionService {

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 给定环节之后的环节是否都未开始
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 把答疑截止时间写到立项的答疑单的给定字段上
     */
    void saveAnswerDeadline(String projectId, Date deadline, String field);

    /**
     * 立项的答疑单（只取给定字段），没有时为null
     */
    DynamicObject getAnswerByProjectId(Long projectId, String fields);

    /**
     * 立项答疑单上的答疑记录数（answercount）：addone 加一（已保存过的记录不再加），delone 减一
     */
    void updateAnswerCount(DynamicObject project, String type, boolean isOld);
}
