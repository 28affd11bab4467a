/*
 * Handles the transfer bill's operations: it makes sure the transfer entry, project reference and
 * old and new member fields are loaded, and registers BidTransferValidatorPlugin. When an audit
 * finishes its transaction, updateBidProjectMemberEntry runs for each bill. It collects the
 * projects named in the entry, loads their member entries through IBidTransferService, and hands
 * them to the service with the old and new member keys.
 */
package kd.scm.bid.opplugin.bill.transfer;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.BizLog;
import kd.scm.bid.business.bill.IBidTransferService;
import kd.scm.bid.business.bill.serviceImpl.BidTransferServiceImpl;

/**
 * 投标招标-立项转办 操作插件
 */
public class BidTransferOperationPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("transferentry");
        fieldKeys.add("entry_bidproject");
        fieldKeys.add("oldmenber");
        fieldKeys.add("newmenber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //添加校验类
        e.addValidator(new BidTransferValidatorPlugin(this.getAppId()));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only audit rewrites project members; save, submit and other operations do nothing here.
        if ("audit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                //更新档案的委员明细实体用户
                updateBidProjectMemberEntry(dataEntity);
            }
        }
    }

    /**
     * Gathers the primary keys of the projects referenced by non-empty entry rows, loads those
     * projects with their leader and member entry fields, then passes them with the old and new
     * member keys to the service that updates the entry users.
     */
    protected void updateBidProjectMemberEntry(DynamicObject dataEntity) {
        DynamicObjectCollection tranferEntry = dataEntity.getDynamicObjectCollection("transferentry");
        //过滤所得projrct id list
        List<Object> bidProjectIds = tranferEntry.stream().filter(entry -> entry.getDynamicObject("entry_bidproject") != null)
                .map(entry -> entry.getDynamicObject("entry_bidproject").getPkValue()).collect(Collectors.toList());
        // If no row references a project, the bill is logged and skipped, so the service is never
        // called with an empty id list.
        if (bidProjectIds.size() == 0) {
            BizLog.log("No bidProJect found in entry ");
            return;
        }
        // Both member entries and their user, role and flag fields are requested so the service
        // has what it needs to update either entry.
        String selectProperties = String.join(",", "memberleaderentity", "memberentity", "userleader", "user", "respbusinessleader", "iswrite", "isdirector", "respbusiness");
        IBidTransferService bidTransferService = new BidTransferServiceImpl(this.getAppId());
        //获取立项档案
        DynamicObject[] bidProjects = bidTransferService.getBidProjectByIdsAndFields(bidProjectIds, selectProperties);
        Object oldMember = dataEntity.getDynamicObject("oldmenber").getPkValue();
        Object newMember = dataEntity.getDynamicObject("newmenber").getPkValue();
        //更新立项档案的委员明细实体用户值
        bidTransferService.updateBidProjectMemberEntityUser(bidProjects, oldMember, newMember);
    }

    protected String getAppId() {
        // Takes the third dot-separated segment of the runtime class name, e.g.
        // kd.scm.bid.opplugin... gives "bid"; a subclass in another package yields that package's
        // segment.
        return this.getClass().getName().split("\\.")[2];
    }

}
