/*
 * Serves the answer-question step of a bid project. Step creation, deletion and checks are handed
 * to BidStepInteractiveHelper. The other methods load the project's answer-question bills by their
 * bidproject reference, change one field on each and save them together. saveAnswerDeadline writes
 * a deadline into whichever field is named, and updateAnswerCount keeps a per-bill answer counter
 * that never drops below zero.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;

public class BidAnswerQuestionServiceImpl implements IBidAnswerQuestionService {

    private final String answerQuestionKey = FormTypeConstants.getFormConstant("answerquestion", getClass());

    /**
     * The three step methods pass their arguments straight to BidStepInteractiveHelper and add no
     * logic of their own.
     */
    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(project, step);
    }

    @Override
    public boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(project, step);
    }

    @Override
    public void saveAnswerDeadline(String projectId, Date deadline, String field) {
        // projectId arrives as text and is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException before anything is loaded. Only the named field is loaded and
        // written.
        DynamicObject[] answers = BusinessDataServiceHelper.load(answerQuestionKey, field,
                new QFilter[] { new QFilter("bidproject", "=", Long.valueOf(projectId)) });
        for (DynamicObject answer : answers) {
            answer.set(field, deadline);
        }
        SaveServiceHelper.save(answers);
    }

    @Override
    public DynamicObject getAnswerByProjectId(Long projectId, String fields) {
        return BusinessDataServiceHelper.loadSingle(answerQuestionKey, fields,
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
    }

    @Override
    public void updateAnswerCount(DynamicObject project, String type, boolean isOld) {
        // 'addone' counts +1 unless isOld is set, 'delone' counts -1, and any other type counts 0.
        // For example, addone with isOld true gives 0, so the counts are saved unchanged.
        int change = "addone".equals(type) && !isOld ? 1 : "delone".equals(type) ? -1 : 0;
        DynamicObject[] answers = BusinessDataServiceHelper.load(answerQuestionKey, "answercount",
                new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()) });
        for (DynamicObject answer : answers) {
            // Clamped at zero, so a count of 0 with delone stays 0 instead of becoming -1.
            answer.set("answercount", Math.max(answer.getInt("answercount") + change, 0));
        }
        SaveServiceHelper.save(answers);
    }
}
