package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class OnlineBidEvalServiceImpl implements IOnlineBidEvalService {

    private final String onlineBidEvalKey = FormTypeConstants.getFormConstant("onlinebideval", getClass());

    @Override
    public void saveOnlineBidEvalInvalidStatus(Long projectId) {
        DynamicObject[] evals = BusinessDataServiceHelper.load(onlineBidEvalKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject eval : evals) {
            eval.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(evals);
    }
}
