/*
 * Keeps bid decision bills and the per-supplier recommendation counts in a statistic entity whose
 * key the caller supplies. Voiding a project's decisions takes back one recommendation for each
 * recommended supplier row on audited bills, before the bills are saved as invalid. The add method
 * raises counts and creates missing statistic rows, while the subtract method only adjusts rows
 * that already exist. Other methods load or delete decisions and check for unfinished bid
 * documents.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionServiceImpl implements IBidDecisionService {

    private final String decisionKey = FormTypeConstants.getFormConstant("decision", getClass());

    @Override
    public void insertRecommendStatisticSubOne(Map<Long, Integer> dataMap, String statisticEntity) {
        // Each map value is added to recommendnums as it stands, so a decrease comes in as a
        // negative delta: {A:-2} on a row of 5 gives 3. Suppliers with no statistic row are left
        // out.
        DynamicObject[] statistics = BusinessDataServiceHelper.load(statisticEntity, "supplier,recommendnums",
                new QFilter[] { new QFilter("supplier", "in", dataMap.keySet()) });
        for (DynamicObject statistic : statistics) {
            statistic.set("recommendnums", statistic.getInt("recommendnums") + dataMap.get(statistic.getLong("supplier")));
        }
        SaveServiceHelper.save(statistics);
    }

    @Override
    public void insertRecommendStatisticaddOne(Map<Long, Integer> dataMap, String statisticEntity) {
        // This copy leaves the caller's map untouched; each supplier found below is removed from
        // it, leaving only those that still need a row.
        Map<Long, Integer> toInsert = new HashMap<>(dataMap);
        DynamicObject[] statistics = BusinessDataServiceHelper.load(statisticEntity, "supplier,recommendnums",
                new QFilter[] { new QFilter("supplier", "in", dataMap.keySet()) });
        for (DynamicObject statistic : statistics) {
            // For example, {A:1, B:1} with a row for A at 4 sets A to 5 and leaves B for
            // insertion.
            statistic.set("recommendnums", statistic.getInt("recommendnums") + toInsert.remove(statistic.getLong("supplier")));
        }
        SaveServiceHelper.save(statistics);
        // Each remaining supplier gets a new statistic row starting at its delta, saved on its
        // own.
        for (Map.Entry<Long, Integer> entry : toInsert.entrySet()) {
            DynamicObject statistic = BusinessDataServiceHelper.newDynamicObject(statisticEntity);
            statistic.set("supplier", entry.getKey());
            statistic.set("recommendnums", entry.getValue());
            SaveServiceHelper.save(new DynamicObject[] { statistic });
        }
    }

    @Override
    public boolean checkBidDocFinished(Object decisionId) {
        // A decision that cannot be found counts as finished, so the method returns true.
        DynamicObject decision = QueryServiceHelper.queryOne(decisionKey, "bidproject", new QFilter[] { new QFilter("id", "=", decisionId) });
        if (decision == null) {
            return true;
        }
        // True when the decision's project has no bid document in SAVE, SUBMIT or AUDITING.
        return !QueryServiceHelper.exists(FormTypeConstants.getFormConstant("biddocument_edit", getClass()), new QFilter[] {
                new QFilter("bidproject", "=", decision.get("bidproject")), new QFilter("billstatus", "in", new String[] {
                        BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.AUDITING.getVal() }) });
    }

    @Override
    public DynamicObject getBidDecisionById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, decisionKey);
    }

    @Override
    public void invalidBidDecision(Long projectId, String statisticEntity) {
        String invalid = BillStatusEnum.INVALID.getVal();
        // Only live decisions are loaded, so already voided bills are neither counted nor saved
        // again.
        DynamicObject[] decisions = BusinessDataServiceHelper.load(decisionKey, "billstatus,bidsection",
                new QFilter[] { new QFilter("bidproject", "=", projectId),
                        new QFilter("billstatus", "not in", new String[] { invalid, BillStatusEnum.INVALIDXX.getVal() }) });
        Map<Long, Integer> recommended = new HashMap<>();
        for (DynamicObject decision : decisions) {
            // Only AUDITED decisions contribute to the take-back; decisions in any other status
            // are just voided.
            if (BillStatusEnum.AUDITED.getVal().equals(decision.getString("billstatus"))) {
                for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                    for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null && supplierEntry.getBoolean("isrecommended")) {
                            // Each recommended row counts -1, so a supplier recommended in two
                            // sections or in two decisions ends at -2.
                            recommended.merge((Long) supplier.getPkValue(), -1, Integer::sum);
                        }
                    }
                }
            }
            decision.set("billstatus", invalid);
        }
        // The statistic is adjusted before the decisions are saved, and it is not touched when no
        // row was recommended.
        if (!recommended.isEmpty()) {
            insertRecommendStatisticSubOne(recommended, statisticEntity);
        }
        SaveServiceHelper.save(decisions);
    }

    @Override
    public void deleteUnStarted(long projectId) {
        // Deletes the project's decisions still in DISBEGIN or SAVE.
        DeleteServiceHelper.delete(decisionKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "in", new String[] { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() }) });
    }
}
