package kd.scm.bid.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * The bill of one step of a bid project, as BidStepInteractiveHelper.getBidStepService gives it.
 */
public class BidStepInteractiveServiceHelper {

    /**
     * Entity name of the step bill; it is used both as the entity to create and as the bill's
     * entitytypeid.
     */
    private final String formId;

    public BidStepInteractiveServiceHelper(String formId) {
        this.formId = formId;
    }

    /**
     * The entity of the step's bill, e.g. "bid_bidpublish".
     */
    public String getFormId() {
        return formId;
    }

    /**
     * Makes and saves a new bill of the step for the project, not started, as createNextStep does.
     */
    public DynamicObject createBill(DynamicObject project) {
        // The project must not be null, because its org is read below.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(formId);
        bill.set("entitytypeid", formId);
        bill.set("bidproject", project);
        // The org is copied from the project, so the step bill belongs to the same org as its
        // project.
        bill.set("org", project.get("org"));
        bill.set("createtime", new Date());
        // A new step bill always starts as "D" (not started), whatever step it is for.
        bill.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        // Saved at once, so the bill returned is already persisted and has its primary key.
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }
}
