/*
 * Reads and updates the business-talk bills of a bid project, which are keyed by their bidproject
 * reference and carry a judge_num round number. One method finds the highest round, others load by
 * id or list the live bills, and a batch update stamps a status and a completion time. One check
 * looks for rounds past zero that are still unfinished, and step members are notified through
 * BidStepInteractiveHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidBustalkServiceImpl implements IBidBustalkService {

    private final String bustalkKey = FormTypeConstants.getFormConstant("bustalk", getClass());

    @Override
    public DynamicObject findMaxJudgenumBustalk(Long projectId) {
        DynamicObject maxBustalk = null;
        // Linear scan over query rows holding only id and judge_num. The strict greater-than keeps
        // the first row on ties, and null is returned when the project has none. For example,
        // rounds 0, 2, 2 return the first row with 2.
        for (DynamicObject bustalk : QueryServiceHelper.query(bustalkKey, "id,judge_num",
                new QFilter[] { new QFilter("bidproject", "=", projectId) })) {
            if (maxBustalk == null || bustalk.getInt("judge_num") > maxBustalk.getInt("judge_num")) {
                maxBustalk = bustalk;
            }
        }
        return maxBustalk;
    }

    @Override
    public DynamicObject getBustalkById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, bustalkKey);
    }

    @Override
    public DynamicObjectCollection findBustalkByBidprojectId(Long projectId) {
        // Live bills only: both void statuses are excluded, and the rows carry id and billstatus.
        return QueryServiceHelper.query(bustalkKey, "id,billstatus", new QFilter[] {
                new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }

    @Override
    public void updateBustalkComplete(DynamicObjectCollection bustalks, String billStatus, Date completeTime) {
        // Only the ids of the passed rows are used; the bills are reloaded with just the two
        // fields to be written, then saved in one call.
        Object[] ids = bustalks.stream().map(bustalk -> bustalk.get("id")).toArray();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(bustalkKey, "billstatus,completetime",
                new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject bustalk : loaded) {
            bustalk.set("billstatus", billStatus);
            bustalk.set("completetime", completeTime);
        }
        SaveServiceHelper.save(loaded);
    }

    @Override
    public boolean findBustalkByUnauditExpFirst(Long projectId) {
        // True when the project has a bill whose judge_num is not '0' and whose status is SAVE,
        // SUBMIT or AUDITING; round-zero bills never count.
        return QueryServiceHelper.exists(bustalkKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("judge_num", "!=", "0"), new QFilter("billstatus", "in", new String[] {
                        BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.AUDITING.getVal() }) });
    }

    /**
     * 通知立项的商务谈判经办人
     */
    public void sendMessage(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidBustalk, RespBusiness.BidBustalk.getVal());
    }
}
