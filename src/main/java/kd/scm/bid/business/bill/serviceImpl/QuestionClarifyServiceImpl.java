package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class QuestionClarifyServiceImpl implements IQuestionClarifyService {

    private final String questionClarifyKey = FormTypeConstants.getFormConstant("questionclarify", getClass());

    @Override
    public void setProjectClarifyDataInvalid(Long projectId) {
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(questionClarifyKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject clarify : clarifies) {
            clarify.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(clarifies);
    }

    @Override
    public boolean checkMultiquestclarifyIsEnable(DynamicObject multiQuestClarify) {
        return Arrays.asList(BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.AUDITING.getVal(), BillStatusEnum.AUDITED.getVal())
                .contains(multiQuestClarify.getString("billstatus")) && !"S".equals(multiQuestClarify.getString("publicstatis"));
    }
}
