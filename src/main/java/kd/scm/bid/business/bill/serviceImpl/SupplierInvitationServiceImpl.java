/*
 * Keeps a project's supplier invitation bills and the per-supplier invited counts of a statistic
 * entity in step, and passes step flow on to BidStepInteractiveHelper. handleInvitedQty adds or
 * takes back one for each recommended supplier per invitation. invalidInvitation sets the
 * project's live invitations invalid and takes back the counts of the audited ones before saving
 * them. The createNextStep variant with params also marks the live publish bills as the newest
 * round. The invitation-letter reads and deadline changes share one filter.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class SupplierInvitationServiceImpl implements ISupplierInvitationService {

    private final String invitationKey = FormTypeConstants.getFormConstant("supplierinvitation", getClass());

    @Override
    public void handleInvitedQty(Long[] invitationIds, boolean isAudit, String statisticEntity) {
        // Net change per supplier id, summed over all the given invitations.
        Map<Long, Integer> invitedQty = new HashMap<>();
        DynamicObject[] invitations = BusinessDataServiceHelper.load(invitationKey, "bidsection",
                new QFilter[] { new QFilter("id", "in", invitationIds) });
        for (DynamicObject invitation : invitations) {
            // Reset for each invitation, so a supplier recommended in several sections of one
            // invitation counts once. Supplier 7, recommended in two sections of invitation A and
            // one of invitation B, gets +2 on audit and -2 otherwise.
            Set<Object> counted = new HashSet<>();
            for (DynamicObject section : invitation.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // A row counts only when "isrecommend" is ticked and it holds a supplier.
                    if (supplier != null && supplierEntry.getBoolean("isrecommend") && counted.add(supplier.getPkValue())) {
                        invitedQty.merge((Long) supplier.getPkValue(), isAudit ? 1 : -1, Integer::sum);
                    }
                }
            }
        }
        // Only suppliers that already have a statistic row change, and none is created. Each row
        // found for a supplier gets that supplier's full change.
        DynamicObject[] statistics = BusinessDataServiceHelper.load(statisticEntity, "supplier,invitednums",
                new QFilter[] { new QFilter("supplier", "in", invitedQty.keySet()) });
        for (DynamicObject statistic : statistics) {
            statistic.set("invitednums", statistic.getInt("invitednums") + invitedQty.get(statistic.getLong("supplier")));
        }
        SaveServiceHelper.save(statistics);
    }

    @Override
    public void invalidInvitation(Long projectId, String statisticEntity) {
        String invalid = BillStatusEnum.INVALID.getVal();
        DynamicObject[] invitations = BusinessDataServiceHelper.load(invitationKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId),
                        new QFilter("billstatus", "not in", new String[] { invalid, BillStatusEnum.INVALIDXX.getVal() }) });
        // Only audited invitations have their counts taken back.
        List<Long> auditedIds = new ArrayList<>();
        for (DynamicObject invitation : invitations) {
            if (BillStatusEnum.AUDITED.getVal().equals(invitation.getString("billstatus"))) {
                auditedIds.add((Long) invitation.getPkValue());
            }
            invitation.set("billstatus", invalid);
        }
        if (!auditedIds.isEmpty()) {
            // handleInvitedQty reloads these invitations and reads only their sections, so the
            // invalid status set above but not yet saved makes no difference. The statistics are
            // saved before the invitations.
            handleInvitedQty(auditedIds.toArray(new Long[0]), false, statisticEntity);
        }
        SaveServiceHelper.save(invitations);
    }

    /**
     * 通知立项的入围邀请经办人
     */
    public void sendMessage(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.SupplierInvitation,
                RespBusiness.SupplierInvitation.getVal());
    }

    @Override
    public DynamicObject getSupplierInvitationById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, invitationKey);
    }

    /**
     * This method and the two step methods below pass the project and step straight to
     * BidStepInteractiveHelper.
     */
    @Override
    public boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(project, step);
    }

    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    /**
     * With "isAgain" = "1", the project's live publish bill becomes its newest round ("isnewbill",
     * "rounds" = how many publish bills the project has) and is linked to the project's audited
     * supplier invitation ("supplierinvitationid"); the earlier rounds lose "isnewbill".
     */
    @Override
    public void createNextStep(DynamicObject project, Map<String, Object> params, BidStepEnum step) {
        // The next step's bills are made whatever "isAgain" holds; only the string "1" goes on to
        // the round update.
        BidStepInteractiveHelper.createNextStep(project, step);
        if (!"1".equals(params.get("isAgain"))) {
            return;
        }
        // One audited invitation of the project, or null when there is none; null then clears
        // "supplierinvitationid" on the live bills.
        DynamicObject invitation = QueryServiceHelper.queryOne(invitationKey, "id",
                new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()) });
        DynamicObject[] publishes = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", getClass()),
                "billstatus,isnewbill,rounds,supplierinvitationid", new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()) });
        List<String> invalid = List.of(BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal());
        for (DynamicObject publish : publishes) {
            // Invalid bills lose "isnewbill", and every live bill gets it.
            boolean live = !invalid.contains(publish.getString("billstatus"));
            publish.set("isnewbill", live);
            if (live) {
                // Counts every publish bill, invalid ones included: with three bills of which two
                // are invalid, the live one gets rounds 3.
                publish.set("rounds", publishes.length);
                publish.set("supplierinvitationid", invitation == null ? null : invitation.get("id"));
            }
        }
        SaveServiceHelper.save(publishes);
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(project, step);
    }

    @Override
    public DynamicObject getInvitationByProjectId(long projectId) {
        // Reads only the id and deadline of a live invitation letter of the project.
        return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("invitation", getClass()), "id,deadlinedate",
                liveLetterFilters(projectId));
    }

    @Override
    public void changeInvitationDeadLine(long projectId, Date deadline) {
        DynamicObject[] letters = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("invitation", getClass()),
                "deadlinedate", liveLetterFilters(projectId));
        // Every live letter of the project gets the same deadline.
        for (DynamicObject letter : letters) {
            letter.set("deadlinedate", deadline);
        }
        SaveServiceHelper.save(letters);
    }

    private QFilter[] liveLetterFilters(long projectId) {
        // Shared by the two letter methods, so the lookup and the deadline change see the same
        // letters.
        return new QFilter[] { new QFilter("bidproject", "=", projectId), new QFilter("status", "not in",
                new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) };
    }
}
