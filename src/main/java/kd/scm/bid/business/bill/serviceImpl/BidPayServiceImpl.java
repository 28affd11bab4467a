package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidPayServiceImpl implements IBidPayService {

    private final String payListKey = FormTypeConstants.getFormConstant("pay_list", getClass());

    @Override
    public void updateAllPayRespbusiness(long projectId, String userIds) {
        DynamicObject[] payLists = BusinessDataServiceHelper.load(payListKey, "respbusiness",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject payList : payLists) {
            payList.set("respbusiness", userIds);
        }
        SaveServiceHelper.save(payLists);
    }
}
