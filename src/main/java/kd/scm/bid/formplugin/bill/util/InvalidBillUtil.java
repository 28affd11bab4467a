/*
 * Voids a project's bills after the current step when an invitation or publish round is redone,
 * and restores them when that is undone. It does the same for the expert invitation bills tied to
 * a bid open. The private invalid and valid methods share the beforeinvalidstatus field: invalid
 * stores the current status there before overwriting it, and valid copies it back and clears it,
 * each saving the whole array. CHAIN fixes which forms count as later than a step, and the valid
 * methods take the same project, source bill and step so they can undo the invalid ones.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 单据失效与恢复。
 * <p>
 * A bill made invalid here keeps the status it had in "beforeinvalidstatus" and gets it back when it is
 * made valid again; only bills that kept one are made valid again. The bills of a project are those of
 * the app of its "entitytypeid" ("bid", "rebm"). The publish bill of a replaced round is voided
 * (INVALID); the other bills are made invalid (INVALIDXX).
 */
public class InvalidBillUtil {

    private static final String BEFORE_STATUS = "beforeinvalidstatus";

    /**
     * The two statuses treated as already invalid, used both in query filters and when skipping
     * bills.
     */
    private static final String[] INVALID = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };

    /**
     * The steps of the chain from the supplier invitation on, with the form of each.
     */
    private static final Map<BidStepEnum, String> CHAIN = new LinkedHashMap<>();

    static {
        // Insertion order is step order, and getLaterSteps relies on it: after BidOpen come
        // BidEvaluation, BidBustalk and BidDecision.
        CHAIN.put(BidStepEnum.SupplierInvitation, "supplierinvitation");
        CHAIN.put(BidStepEnum.BidPublish, "bidpublish");
        CHAIN.put(BidStepEnum.BidAnswerQuestion, "answerquestion");
        CHAIN.put(BidStepEnum.BidOpen, "bidopen");
        CHAIN.put(BidStepEnum.BidEvaluation, "bidevaluation");
        CHAIN.put(BidStepEnum.BidBustalk, "bustalk");
        CHAIN.put(BidStepEnum.BidDecision, "decision");
    }

    /**
     * 使开标单的评标通知函失效：为该开标单抽取专家的邀请汇总单及其专家邀请函
     */
    public static void invalidBidAssinviteBill(String appId, long bidOpenId) {
        for (DynamicObject[] bills : loadBidAssinviteBills(appId, bidOpenId)) {
            // Summaries come first, then their invitations, and each is set to INVALIDXX.
            invalid(bills, "billstatus", BillStatusEnum.INVALIDXX.getVal());
        }
    }

    /**
     * 恢复开标单失效的评标通知函
     */
    public static void validBidAssinviteBill(String appId, long bidOpenId) {
        for (DynamicObject[] bills : loadBidAssinviteBills(appId, bidOpenId)) {
            valid(bills, "billstatus");
        }
    }

    /**
     * 重新邀请、重新发标时，使立项在当前环节之后的单据失效：发标单作废，答疑、开标（给了来源发标单时只是它的开标单）、
     * 评标、商务谈判、定标单失效；入围邀请时连同邀请函。来源单据（sourceBillId，当前环节的单据，当前单据除外）也失效。
     */
    public static void invalidLaterBillByCurrentStep(DynamicObject project, String sourceBillId, Object currentBillId,
            Long sourcePublishId, BidStepEnum step) {
        // The app prefix is the text before the first underscore, so an entitytypeid starting with
        // "rebm_" gives "rebm" forms.
        String appId = project.getString("entitytypeid").split("_")[0];
        for (BidStepEnum later : getLaterSteps(step)) {
            String status = BidStepEnum.BidPublish == later ? BillStatusEnum.INVALID.getVal() : BillStatusEnum.INVALIDXX.getVal();
            // Bills that are already invalid are left out, so their saved status is not
            // overwritten.
            QFilter filter = new QFilter("bidproject", "=", project.getPkValue()).and(new QFilter("billstatus", "not in", INVALID));
            // When a source publish is given, only its bid opens are voided. Otherwise every live
            // bid open of the project is voided.
            if (BidStepEnum.BidOpen == later && sourcePublishId != null) {
                filter.and(new QFilter("bidpublishid", "=", sourcePublishId));
            }
            invalid(BusinessDataServiceHelper.load(appId + "_" + CHAIN.get(later), "billstatus," + BEFORE_STATUS, filter.toArray()),
                    "billstatus", status);
        }
        if (BidStepEnum.SupplierInvitation == step) {
            invalid(BusinessDataServiceHelper.load(appId + "_invitation", "status," + BEFORE_STATUS, new QFilter[] {
                    new QFilter("bidproject", "=", project.getPkValue()), new QFilter("status", "not in", INVALID) }),
                    "status", BillStatusEnum.INVALIDXX.getVal());
        }
        // Voids the bill of the current step itself, loaded by id, so sourceBillId must be numeric
        // here.
        if (isSourceBill(sourceBillId, currentBillId)) {
            invalid(BusinessDataServiceHelper.load(appId + "_" + CHAIN.get(step), "billstatus," + BEFORE_STATUS, new QFilter[] {
                    new QFilter("id", "=", Long.valueOf(sourceBillId)), new QFilter("billstatus", "not in", INVALID) }),
                    "billstatus", BillStatusEnum.INVALIDXX.getVal());
        }
    }

    /**
     * 撤销 invalidLaterBillByCurrentStep：恢复立项在当前环节之后失效的单据（发标单只恢复给定的那张，给了发标单时开标单只是它的）、
     * 入围邀请时连同邀请函，以及来源单据。仍作废却没有记下原状态的发标单恢复为已审核。
     */
    public static void validLaterBillByCurrentStep(DynamicObject project, String sourceBillId, Object currentBillId,
            BidStepEnum step, Object publishId) {
        String appId = project.getString("entitytypeid").split("_")[0];
        if (publishId != null) {
            DynamicObject[] publishes = BusinessDataServiceHelper.load(appId + "_bidpublish", "billstatus," + BEFORE_STATUS,
                    new QFilter[] { new QFilter("id", "=", publishId) });
            for (DynamicObject publish : publishes) {
                // A voided publish bill with no saved status gets AUDITED as its saved status, so
                // valid below restores it to audited.
                if (StringUtils.isBlank(publish.getString(BEFORE_STATUS)) && Arrays.asList(INVALID).contains(publish.getString("billstatus"))) {
                    publish.set(BEFORE_STATUS, BillStatusEnum.AUDITED.getVal());
                }
            }
            valid(publishes, "billstatus");
        }
        for (BidStepEnum later : getLaterSteps(step)) {
            // Publish bills of earlier rounds stay voided: only the given one is brought back.
            if (BidStepEnum.BidPublish == later) {
                continue;
            }
            // There is no status filter here: valid changes only bills that still hold a saved
            // status.
            QFilter filter = new QFilter("bidproject", "=", project.getPkValue());
            if (BidStepEnum.BidOpen == later && publishId != null) {
                filter.and(new QFilter("bidpublishid", "=", publishId));
            }
            valid(BusinessDataServiceHelper.load(appId + "_" + CHAIN.get(later), "billstatus," + BEFORE_STATUS, filter.toArray()),
                    "billstatus");
        }
        if (BidStepEnum.SupplierInvitation == step) {
            valid(BusinessDataServiceHelper.load(appId + "_invitation", "status," + BEFORE_STATUS,
                    new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()) }), "status");
        }
        // The source bill comes back too, under the same conditions that voided it.
        if (isSourceBill(sourceBillId, currentBillId)) {
            valid(BusinessDataServiceHelper.load(appId + "_" + CHAIN.get(step), "billstatus," + BEFORE_STATUS,
                    new QFilter[] { new QFilter("id", "=", Long.valueOf(sourceBillId)) }), "billstatus");
        }
    }

    private static List<BidStepEnum> getLaterSteps(BidStepEnum step) {
        // Returns the part of the chain after the step. A step missing from CHAIN has index -1, so
        // every chain step counts as later.
        List<BidStepEnum> steps = Arrays.asList(CHAIN.keySet().toArray(new BidStepEnum[0]));
        return steps.subList(steps.indexOf(step) + 1, steps.size());
    }

    private static boolean isSourceBill(String sourceBillId, Object currentBillId) {
        // A blank value, "0", or the current bill's own id means there is no separate source bill.
        // For example, current id 123 with sourceBillId "123" gives false.
        return StringUtils.isNotBlank(sourceBillId) && !"0".equals(sourceBillId) && !sourceBillId.equals(String.valueOf(currentBillId));
    }

    /**
     * The expert invitation summaries of the extractions made for the open, and their invitations.
     */
    private static List<DynamicObject[]> loadBidAssinviteBills(String appId, long bidOpenId) {
        // Extractions link to the open through bidopenname. Their ids select the summaries, whose
        // ids in turn select the invitations.
        Object[] extractIds = QueryServiceHelper.query(appId + "_proficient_extract", "id",
                new QFilter[] { new QFilter("bidopenname", "=", bidOpenId) }).stream().map(row -> row.get("id")).toArray();
        DynamicObject[] sums = BusinessDataServiceHelper.load(appId + "_bidassinvitesum", "billstatus," + BEFORE_STATUS,
                new QFilter[] { new QFilter("linkexpertextract", "in", extractIds) });
        Object[] sumIds = Arrays.stream(sums).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] invites = BusinessDataServiceHelper.load(appId + "_bidassinvite", "billstatus," + BEFORE_STATUS,
                new QFilter[] { new QFilter("bidassinvitesum", "in", sumIds) });
        return List.of(sums, invites);
    }

    private static void invalid(DynamicObject[] bills, String statusField, String status) {
        for (DynamicObject bill : bills) {
            // Already invalid bills are skipped, so a second call keeps the status stored by the
            // first.
            if (!Arrays.asList(INVALID).contains(bill.getString(statusField))) {
                bill.set(BEFORE_STATUS, bill.getString(statusField));
                bill.set(statusField, status);
            }
        }
        // Every loaded bill is saved, whether it changed or not.
        SaveServiceHelper.save(bills);
    }

    private static void valid(DynamicObject[] bills, String statusField) {
        for (DynamicObject bill : bills) {
            // Bills with no saved status keep their current one.
            if (StringUtils.isNotBlank(bill.getString(BEFORE_STATUS))) {
                bill.set(statusField, bill.getString(BEFORE_STATUS));
                // Clearing the saved status makes a repeated valid call change nothing and lets a
                // later invalid call store a fresh one.
                bill.set(BEFORE_STATUS, null);
            }
        }
        SaveServiceHelper.save(bills);
    }
}
