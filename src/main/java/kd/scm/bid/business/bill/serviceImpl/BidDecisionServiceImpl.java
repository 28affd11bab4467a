package kd.scm.bid.business.bill.serviceImpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionServiceImpl implements IBidDecisionService {

    private final String decisionKey = FormTypeConstants.getFormConstant("decision", getClass());

    @Override
    public void insertRecommendStatisticSubOne(Map<Long, Integer> dataMap, String statisticEntity) {
        DynamicObject[] statistics = BusinessDataServiceHelper.load(statisticEntity, "supplier,recommendnums",
                new QFilter[] { new QFilter("supplier", "in", dataMap.keySet()) });
        for (DynamicObject statistic : statistics) {
            statistic.set("recommendnums", statistic.getInt("recommendnums") + dataMap.get(statistic.getLong("supplier")));
        }
        SaveServiceHelper.save(statistics);
    }

    @Override
    public void invalidBidDecision(Long projectId, String statisticEntity) {
        String invalid = BillStatusEnum.INVALID.getVal();
        DynamicObject[] decisions = BusinessDataServiceHelper.load(decisionKey, "billstatus,bidsection",
                new QFilter[] { new QFilter("bidproject", "=", projectId),
                        new QFilter("billstatus", "not in", new String[] { invalid, BillStatusEnum.INVALIDXX.getVal() }) });
        Map<Long, Integer> recommended = new HashMap<>();
        for (DynamicObject decision : decisions) {
            if (BillStatusEnum.AUDITED.getVal().equals(decision.getString("billstatus"))) {
                for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                    for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null && supplierEntry.getBoolean("isrecommended")) {
                            recommended.merge((Long) supplier.getPkValue(), -1, Integer::sum);
                        }
                    }
                }
            }
            decision.set("billstatus", invalid);
        }
        if (!recommended.isEmpty()) {
            insertRecommendStatisticSubOne(recommended, statisticEntity);
        }
        SaveServiceHelper.save(decisions);
    }
}
