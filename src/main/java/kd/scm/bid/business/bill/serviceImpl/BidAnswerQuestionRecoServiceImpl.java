/*
 * Reads and voids the answer-question records of a bid project. Both methods pick records by their
 * bidproject reference: one returns plain query rows, the other rewrites every record's status.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidAnswerQuestionRecoServiceImpl implements IBidAnswerQuestionRecoService {

    private final String recoKey = FormTypeConstants.getFormConstant("answerquestion_reco", getClass());

    @Override
    public DynamicObjectCollection getRecordByProjectId(Long projectId) {
        // Returns rows holding only id and billstatus. Invalid records are included too, and the
        // collection is empty when the project has none.
        return QueryServiceHelper.query(recoKey, "id,billstatus", new QFilter[] { new QFilter("bidproject", "=", projectId) });
    }

    @Override
    public void saveRecoInvalidStatus(Long projectId) {
        // Every record of the project is set to INVALID, already void ones included, then all are
        // saved in one call.
        DynamicObject[] recos = BusinessDataServiceHelper.load(recoKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject reco : recos) {
            reco.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(recos);
    }
}
