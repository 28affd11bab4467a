/*
 * Manages the bottom-make bills of a bid project, whose entity key is appId plus '_bottom_make',
 * so one class serves any app prefix. Creation adds a not-started bill only when the project has
 * no live one, and deletion removes bills still in a not-started status. The check reports whether
 * no live bill has moved past that stage, voiding marks every bill invalid, and step members are
 * notified through BidStepInteractiveHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBottomMakeService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidBottomMakeServiceImpl implements IBidBottomMakeService {

    /**
     * Statuses counted as not started: DISBEGIN and SAVE.
     */
    private static final String[] UNSTARTED = { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() };

    /**
     * Both void statuses; bills in either are ignored by the existence checks.
     */
    private static final String[] INVALID = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };

    @Override
    public void createBottomMakeByBidProject(long projectId, String appId) {
        String bottomMakeKey = appId + "_bottom_make";
        // Any non-void bill for the project stops creation, so a repeat call after a successful
        // one adds nothing.
        if (QueryServiceHelper.exists(bottomMakeKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", INVALID) })) {
            return;
        }
        // The project is loaded from appId + '_project' to link it and copy its org onto the new
        // bill, which starts as DISBEGIN stamped with the current time.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, appId + "_project");
        DynamicObject bottomMake = BusinessDataServiceHelper.newDynamicObject(bottomMakeKey);
        bottomMake.set("bidproject", project);
        bottomMake.set("org", project.get("org"));
        bottomMake.set("createtime", new Date());
        bottomMake.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        SaveServiceHelper.save(new DynamicObject[] { bottomMake });
    }

    @Override
    public void deleteUnStartedBottomMakeByBidProjectId(long projectId, String appId) {
        DeleteServiceHelper.delete(appId + "_bottom_make", new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "in", UNSTARTED) });
    }

    @Override
    public boolean checkBottomMakeUnStartedByBidProjectId(long projectId, String appId) {
        // True when no bill is outside both the not-started and the void sets. For example, only
        // SAVE and INVALID bills give true, while one AUDITED bill gives false. A project with no
        // bills also gives true.
        return !QueryServiceHelper.exists(appId + "_bottom_make", new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", UNSTARTED), new QFilter("billstatus", "not in", INVALID) });
    }

    @Override
    public void saveBidBottomMakeInvalidStatus(Long projectId, String appId) {
        // Every bill of the project is voided regardless of its current status, then all are saved
        // together.
        DynamicObject[] bottomMakes = BusinessDataServiceHelper.load(appId + "_bottom_make", "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject bottomMake : bottomMakes) {
            bottomMake.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(bottomMakes);
    }

    @Override
    public void sendMessageToMember(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidBottomMake,
                RespBusiness.BidBottomMake.getVal());
    }
}
