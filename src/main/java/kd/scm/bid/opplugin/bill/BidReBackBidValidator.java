/*
 * Validates bills of the rebackbid form before they are saved, submitted, audited or unaudited.
 * Failures are recorded as error messages, not thrown. validate picks one of two rule sets by
 * operation key. Within a rule set, each bill stops at its first failed rule, so it gets at most
 * one message. The unaudit path first reads the bill's stored createopenid. It then compares the
 * flagged suppliers with the generated bid-open bill, asks ReBackBidUtil whether invitation or
 * publish bills are in process, and checks the open bill's status. The app id passed in at
 * construction prefixes several of the entity names queried.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

class BidReBackBidValidator extends AbstractValidator {
    /**
     * Fixed per instance; forms entity names such as appId_rebackbid and appId_bidopen, and is
     * handed on to ReBackBidUtil.
     */
    final private String appId;

    public BidReBackBidValidator(String appId) {
        this.appId = appId;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Save, submit and audit share one rule set and unaudit has its own; any other operation
        // key passes with no checks at all.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            this.saveOperateValidator(dataEntities);
        } else if ("unaudit".equals(operateKey)) {
            this.unAudtiOperateValidator(dataEntities);
        }
    }

    protected void saveOperateValidator(ExtendedDataEntity[] dataEntities) {
        // A return inside this lambda only ends the current bill, so its later rules are skipped
        // while the remaining bills are still checked.
        Arrays.asList(dataEntities).forEach(data -> {
            final DynamicObject dataEntity = data.getDataEntity();

            final String billno = dataEntity.getString("billno");
            final Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // 1.单据编号不能重复
            final boolean exists = QueryServiceHelper.exists(String.join("_", appId, "rebackbid"), new QFilter[]{
                    new QFilter("bidproject", "=", bidProjectId),
                    new QFilter("billno", "=", billno),
                    new QFilter("id", "!=", dataEntity.getLong("id")),
            });
            // The bill number only has to be unique within the same bid project; excluding the
            // bill's own id keeps a re-save of a stored bill from matching itself.
            if (exists) {
                this.addErrorMessage(data,
                        ResManager.loadKDString(
                                "单据编号已存在。",
                                "BidReBackBidOperationPlugin_4",
                                "scm-bid-opplugin"));
                return;
            }

            // 2.回标截止时间不得早于当前时间。
            final Date endTime = dataEntity.getDate("endtime");
            // An empty deadline passes; any deadline before the clock at validation time fails,
            // even by a moment.
            if (endTime != null && endTime.before(new Date())) {
                this.addErrorMessage(data,
                        ResManager.loadKDString(
                                "回标截止时间不得早于当前时间。",
                                "BidReBackBidOperationPlugin_5",
                                "scm-bid-opplugin"));
                return;
            }

            // 3.至少需要选择一个供应商
            final DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
            boolean hasReBackSupplier = false;
            for (DynamicObject section : bidSection) {
                final DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject entry : supplierEntry) {
                    // The flag is overwritten by each entry, but both loops break as soon as it is
                    // true, so it ends true if any supplier in any section is flagged; no sections
                    // or no entries leave it false.
                    hasReBackSupplier = entry.getBoolean("rebackbidflag");
                    if (hasReBackSupplier) {
                        break;
                    }
                }
                if (hasReBackSupplier) {
                    break;
                }
            }
            if (!hasReBackSupplier) {
                this.addErrorMessage(data,
                        ResManager.loadKDString(
                                "未选择需要重新回标的供应商。",
                                "BidReBackBidOperationPlugin_6",
                                "scm-bid-opplugin"));
                return;
            }

            // 4.答疑截止时间
            final Boolean answerQuestionFlag = dataEntity.getBoolean("answerquestionflag");
            final Date answerQuestionTime = dataEntity.getDate("answerquestiontime");
            // These rules run only when the answer flag is on and a time is filled in. The check
            // against endtime is skipped if endtime is empty. Example: endtime 18:00 and an answer
            // time of 19:00 fails the second rule.
            if (answerQuestionFlag && answerQuestionTime != null) {
                if (answerQuestionTime.before(new Date())) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString(
                                    "答疑截止时间不能早于当前时间。",
                                    "BidReBackBidOperationPlugin_7",
                                    "scm-bid-opplugin"));
                    return;
                }
                if (endTime != null && answerQuestionTime.after(endTime)) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString(
                                    "答疑截止时间不能晚于投标截止时间。",
                                    "BidReBackBidOperationPlugin_8",
                                    "scm-bid-opplugin"));
                    return;
                }
            }
        });
    }

    protected void unAudtiOperateValidator(ExtendedDataEntity[] dataEntities) {
        Arrays.asList(dataEntities).forEach(data -> {
            final DynamicObject dataEntity = data.getDataEntity();

            // 1.已有供应商重新回标，不允许反审核
            // 2.已有供应商主动弃标，不允许反审核
            final long createBidOpenId = getCreateOpenId(dataEntity);
            final Set<String> needReBackBidSupplierSet = getNeedReBackBidSupplierSet(dataEntity);
            final Map<String, Boolean> needReBackBidSupplierTenMap = isNeedReBackBidSupplierTen(dataEntity, needReBackBidSupplierSet, createBidOpenId);
            // A null or empty map means there was nothing to compare, or no flagged supplier has
            // tendered or withdrawn. When both keys are set, alreadyTen is reported first.
            if (needReBackBidSupplierTenMap != null && !needReBackBidSupplierTenMap.isEmpty()) {
                final Boolean alreadyTen = needReBackBidSupplierTenMap.get("alreadyTen");
                final Boolean activeUnTen = needReBackBidSupplierTenMap.get("activeUnTen");
                if (alreadyTen != null && alreadyTen) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString(
                                    "已有供应商重新回标，不允许反审核。",
                                    "BidReBackBidOperationPlugin_9",
                                    "scm-bid-opplugin"));
                    return;
                }
                if (activeUnTen != null && activeUnTen) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString(
                                    "已有供应商主动弃标，不允许反审核。",
                                    "BidReBackBidOperationPlugin_10",
                                    "scm-bid-opplugin"));
                    return;
                }
            }

            // 邀请函或发标单据处于流程中时，不允许反审核
            final Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // Invitation and publish bills are looked up separately with the same project filters;
            // either one in process blocks the unaudit.
            final ReBackBidUtil reBackBidUtil = new ReBackBidUtil(this.getAppId());
            final List<QFilter> invitationFilters = reBackBidUtil.getFiltesByBillName(reBackBidUtil.getCommonFilters(bidProjectId), "_supplierinvitation");
            boolean isInviInProcess = reBackBidUtil.hasBillInProcess(reBackBidUtil.getBillName("_supplierinvitation"), invitationFilters);
            final List<QFilter> publishFilters = reBackBidUtil.getFiltesByBillName(reBackBidUtil.getCommonFilters(bidProjectId), "_bidpublish");
            boolean ispublishInProcess = reBackBidUtil.hasBillInProcess(reBackBidUtil.getBillName("_bidpublish"), publishFilters);
            if (isInviInProcess || ispublishInProcess) {
                this.addErrorMessage(data,
                        ResManager.loadKDString(
                                "该单据已做后续业务，不允许反审核。",
                                "BidReBackBidOperationPlugin_11",
                                "scm-bid-opplugin"));
                return;
            }

            // 生成的开标单状态不为D时，不允许反审核
            if (createBidOpenId != 0) {
                final DynamicObject bidopen = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus", new QFilter[]{
                        new QFilter("id", "=", createBidOpenId),
                });
                // A missing open bill passes; any status other than D blocks, with the same
                // message as the in-process case above.
                if (bidopen != null) {
                    final String billstatus = bidopen.getString("billstatus");
                    if (!"D".equals(billstatus)) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString(
                                        "该单据已做后续业务，不允许反审核。",
                                        "BidReBackBidOperationPlugin_11",
                                        "scm-bid-opplugin"));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when the bill is not yet in the database or its createopenid column holds 0.
     */
    protected long getCreateOpenId(DynamicObject dataEntity) {
        long createOpenId = 0;
        final DynamicObject reBackBid = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("rebackbid", this.getClass()), "createopenid", new QFilter[]{
                new QFilter("id", "=", dataEntity.getLong("id")),
        });
        if (reBackBid != null) {
            createOpenId = reBackBid.getLong("createopenid");
        }
        return createOpenId;
    }

    protected String getAppId() {
        return this.appId;
    }

    protected Set<String> getNeedReBackBidSupplierSet(DynamicObject dataEntity) {
        final Set<String> needReBackBidSupplierSet = new HashSet<>(16);
        final DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            final String sectionName = section.getString("sectionname");
            final DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                final DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    final boolean rebackFlag = entry.getBoolean("rebackbidflag");
                    if (rebackFlag) {
                        needReBackBidSupplierSet.add(sectionName + "@@@" + supplier.getPkValue());
                    }
                }
            });
        });
        return needReBackBidSupplierSet;
    }

    /**
     * Returns null when there is no open id, the open bill is missing, or its status is XX.
     * Otherwise it returns a map whose alreadyTen and activeUnTen keys are only ever set to true,
     * so an absent key means no match.
     */
    protected Map<String, Boolean> isNeedReBackBidSupplierTen(DynamicObject dataEntity, Set<String> needReBackBidSupplierSet, long bidOpenId) {
        if (bidOpenId == 0) {
            return null;
        }
        final DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(
                this.appId + "_bidopen",
                String.join(",",
                        "bidsection",
                        "sectionname",
                        "supplierentry",
                        "supplier",
                        "supplier_istender",
                        "supplier_istender",
                        "billstatus",
                        "untendertype"),
                new QFilter[]{
                        new QFilter("id", "=", bidOpenId),
                });
        if (bidopen == null) {
            return null;
        }
        final String billstatus = bidopen.getString("billstatus");
        if ("XX".equals(billstatus)) {
            return null;
        }

        Map<String, Boolean> isNeedReBackBidSupplierTenMap = new HashMap<>(16);

        final DynamicObjectCollection bidsection = bidopen.getDynamicObjectCollection("bidsection");
        bidsection.forEach(section -> {
            final String sectionName = section.getString("sectionname");
            final DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                final DynamicObject supplier = entry.getDynamicObject("supplier");
                // 跳过没有供应商的分录
                if(supplier == null) return;

                final Object supplierId = supplier.getPkValue();
                // The key is built the same way as in the re-bid bill, so a supplier counts only
                // in the section where it was flagged.
                if (needReBackBidSupplierSet.contains(sectionName + "@@@" + supplierId)) {
                    final boolean isTen = entry.getBoolean("supplier_istender");
                    final String untendertype = entry.getString("untendertype");
                    if (isTen) {
                        isNeedReBackBidSupplierTenMap.put("alreadyTen", true);
                    }
                    // An untendertype of "0" is the case reported as a supplier withdrawing on its
                    // own; different entries can set both keys.
                    if ("0".equals(untendertype)) {
                        isNeedReBackBidSupplierTenMap.put("activeUnTen", true);
                    }
                }
            });
        });
        return isNeedReBackBidSupplierTenMap;
    }
}
