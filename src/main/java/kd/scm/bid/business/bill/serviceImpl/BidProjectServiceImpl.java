/*
 * Reads and updates bid project bills. It loads projects, records the current step, creates the
 * bill of the step after the project, voids a project together with its step bills, summarises the
 * project's purchase project names and checks that a name is unique. Step creation and removal are
 * handed to BidStepInteractiveHelper. Voiding saves the project first and then each form listed in
 * STEP_FORMS.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProjectServiceImpl implements IBidProjectService {

    private final String projectKey = FormTypeConstants.getFormConstant("project", getClass());

    /**
     * The step bills that saveProjectInvalidStatus voids; the supplier invitation, the decision, the
     * bottom price, the answer records and the online evaluations are voided by their own services.
     */
    private static final String[] STEP_FORMS = { "biddocument_edit", "clarificaiton", "bidpublish", "answerquestion",
            "bidopen", "bidevaluation", "bustalk" };

    @Override
    public DynamicObject getBidProjectById(Long id, String fields) {
        return BusinessDataServiceHelper.loadSingle(id, projectKey, fields);
    }

    @Override
    public DynamicObject getBidProjectAllById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, projectKey);
    }

    @Override
    public DynamicObjectCollection listBidProjectByIds(Long[] ids, String fields) {
        // id is always put in front of the caller's fields. For example, "name" becomes "id,name".
        return QueryServiceHelper.query(projectKey, "id," + fields, new QFilter[] { new QFilter("id", "in", ids) });
    }

    @Override
    public void saveCurrentBidStep(Object projectId, BidStepEnum... steps) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectKey, "currentstep");
        // Each step name is wrapped in commas so it can be matched whole. For example, BidOpen and
        // BidEvaluation give ",BidOpen,BidEvaluation,". With no steps, the stored value is ",,".
        project.set("currentstep",
                Arrays.stream(steps).map(BidStepEnum::name).collect(Collectors.joining(",", ",", ",")));
        SaveServiceHelper.save(new DynamicObject[] { project });
    }

    @Override
    public void generatorNextStepBill(String projectId) {
        // The string id is parsed to a Long, the full project is loaded, and the bill of the step
        // after BidProject is created.
        BidStepInteractiveHelper.createNextStep(getBidProjectAllById(Long.valueOf(projectId)), BidStepEnum.BidProject);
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
    public void saveProjectInvalidStatus(String projectId) {
        String invalid = BillStatusEnum.INVALID.getVal();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId), projectKey, "billstatus");
        project.set("billstatus", invalid);
        SaveServiceHelper.save(new DynamicObject[] { project });
        for (String form : STEP_FORMS) {
            // Each form's key is resolved by name. Bills already in either invalid status are left
            // alone, and only billstatus is loaded.
            DynamicObject[] bills = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant(form, getClass()),
                    "billstatus", new QFilter[] { new QFilter("bidproject", "=", Long.valueOf(projectId)),
                            new QFilter("billstatus", "not in",
                                    new String[] { invalid, BillStatusEnum.INVALIDXX.getVal() }) });
            for (DynamicObject bill : bills) {
                bill.set("billstatus", invalid);
            }
            // Each form is saved with its own call, after the project itself.
            SaveServiceHelper.save(bills);
        }
    }

    @Override
    public void savePurProjectSet(String projectId) {
        DynamicObject project = getBidProjectAllById(Long.valueOf(projectId));
        // The LinkedHashSet drops repeated names and keeps first-seen order. For example, detail
        // rows naming A, B, A give "A,B". Rows without a purchase project are skipped. If no row
        // has one, an empty string is stored.
        Set<String> purProjects = new LinkedHashSet<>();
        for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject detail : section.getDynamicObjectCollection("projectentry")) {
                DynamicObject purProject = detail.getDynamicObject("purentryproject");
                if (purProject != null) {
                    purProjects.add(purProject.getString("name"));
                }
            }
        }
        project.set("purprojectset", String.join(",", purProjects));
        SaveServiceHelper.save(new DynamicObject[] { project });
    }

    @Override
    public boolean checkUniqueName(String entityKey, Long id, String name) {
        QFilter filter = new QFilter("name", "=", name);
        // A null id means the record is new, so any record with the name counts. Otherwise the
        // record itself is excluded, so it can keep its own name.
        if (id != null) {
            filter.and(new QFilter("id", "!=", id));
        }
        // Returns true when no other record of entityKey has exactly this name.
        return !QueryServiceHelper.exists(entityKey, filter.toArray());
    }
}
