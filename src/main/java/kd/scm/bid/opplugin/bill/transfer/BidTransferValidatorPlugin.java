/*
 * Checks transfer bills on save and submit, stopping at the first error found for each bill. If
 * both members are set, it first rejects an empty entry. It then loads other unfinished transfer
 * bills that reference the same projects, and loads each project's leader and handler users
 * through IBidTransferService. It then walks the entry rows in order. A row fails when the old
 * member is on one side and the new member on the other, leader group versus handlers, or when
 * another unfinished transfer already covers the row's project.
 */
package kd.scm.bid.opplugin.bill.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidTransferService;
import kd.scm.bid.business.bill.serviceImpl.BidTransferServiceImpl;

public class BidTransferValidatorPlugin extends AbstractValidator {
    /**
     * Builds the transfer entity name appId + "_bidtransfer" and configures the service; only the
     * one-argument constructor sets it.
     */
    private String appId;

    public BidTransferValidatorPlugin() {
    }

    public BidTransferValidatorPlugin(String appId) {
        this.appId = appId;
    }

    @Override
    public void validate() {
        // Other operation keys pass without any check.
        String operateKey = this.getOperateKey();
        //save,submit
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            //校验数据
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //校验转办前后人员不能同时存在于领导小组和经办人
                checkNewMemberExsitInAnotherEntry(dataEntity);
            }
        }
    }

    /**
     * 校验转办前后人员不能同时存在于领导小组和经办人,还有未结束的转办单也不能
     */
    protected void checkNewMemberExsitInAnotherEntry(ExtendedDataEntity dataEntity) {
        // Runs three checks in order (empty entry, role conflict, unfinished transfer) and adds at
        // most one error per bill, because each failure returns at once.
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObject oldMember = data.getDynamicObject("oldmenber");
        // A bill missing either member gets no checks at all, not even the empty-entry one.
        if (oldMember == null) {
            return;
        }
        Object oldMemberId = oldMember.getPkValue();
        DynamicObject newMember = data.getDynamicObject("newmenber");
        if (newMember == null) {
            return;
        }
        Object newMemberId = newMember.getPkValue();
        DynamicObjectCollection transferEntry = data.getDynamicObjectCollection("transferentry");
        // An entry that is null or has zero rows is reported and stops further checks.
        if (transferEntry == null || transferEntry.size() == 0) {
            //分录无数据
            addErrorMessage(dataEntity, ResManager.loadKDString("分录中没有可进行转办的立项数据。", "BidTransferValidatorPlugin_0", "scm-bid-opplugin", new Object[0]));
            return;
        }
        //算出分录所有立项id
        List<Object> bidProjectIds = transferEntry.stream().filter(entry -> entry.getDynamicObject("entry_bidproject") != null)
                .map(entry -> entry.getDynamicObject("entry_bidproject").getPkValue()).collect(Collectors.toList());

        //查询存在于单据分录中，且单据未结束的完成数据
        DynamicObject[] transfers = BusinessDataServiceHelper.load(this.appId + "_" + "bidtransfer",
                String.join(",", "transferentry", "entry_bidproject"),
                new QFilter[]{
                        new QFilter("billstatus", "!=", "C"),
                        new QFilter("transferentry.entry_bidproject", "in", bidProjectIds),
                        new QFilter("id", "!=", data.getPkValue())
                });

        // The query above finds bills other than this one (id differs) whose status is not C and
        // whose entries reference any of this bill's projects. Every project on those bills is
        // gathered here, duplicates included, since the list is only used with contains.
        List<Object> unFinishedProjectIdList = new ArrayList<>(16);
        if (transfers.length > 0) {
            for (DynamicObject transfer : transfers) {
                DynamicObjectCollection transEntry = transfer.getDynamicObjectCollection("transferentry");
                transEntry.forEach(entry -> {
                    DynamicObject entryProject = entry.getDynamicObject("entry_bidproject");
                    if (entryProject == null) {
                        return;
                    }
                    unFinishedProjectIdList.add(entryProject.getPkValue());
                });
            }
        }
        //查询投标招标档案
        IBidTransferService bidTransferService = new BidTransferServiceImpl(this.appId);
        String selectProperties = String.join(",", "userleader", "userleader", "memberentity", "user");
        // Loads the referenced projects so their leader and handler users can be grouped per
        // project.
        DynamicObject[] bidProjects = bidTransferService.getBidProjectByIdsAndFields(bidProjectIds, selectProperties);
        //拼装映射数据
        Map<String, List<Object>> bidProjectMemberEntryUserMap = bidTransferService.getBidProjectMemberEntryUserMap(bidProjects);
        //循环判断
        for (int i = 0; i < transferEntry.size(); i++) {
            DynamicObject entry = transferEntry.get(i);
            DynamicObject entry_project = entry.getDynamicObject("entry_bidproject");
            if (entry_project == null) {
                continue;
            }
            Object projectPkValue = entry_project.getPkValue();
            // Map keys are the prefix plus the project key, e.g. project 1001 gives
            // "leaderUser1001" and "user1001". A project missing from the map gets an empty list
            // and so never conflicts.
            String leaderKey = "leaderUser" + projectPkValue;
            String userKey = "user" + projectPkValue;
            List<Object> leaderUserList = bidProjectMemberEntryUserMap.getOrDefault(leaderKey, new ArrayList<>(16));
            List<Object> userList = bidProjectMemberEntryUserMap.getOrDefault(userKey, new ArrayList<>(16));
            // The reported row is 1-based (i + 1) and names the project. The reverse direction is
            // checked next.
            if (leaderUserList.contains(oldMemberId) && userList.contains(newMemberId)) {//操作失败：第%1行“%2”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("操作失败：第%1$s行“%2$s”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。",
                                "BidTransferValidatorPlugin_1", "scm-bid-opplugin", new Object[0]), i + 1, entry_project.getString("name")));
                return;
            }
            if (userList.contains(oldMemberId) && leaderUserList.contains(newMemberId)) {//操作失败：第%1行“%2”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("操作失败：第%1$s行“%2$s”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。",
                                "BidTransferValidatorPlugin_1", "scm-bid-opplugin", new Object[0]), i + 1, entry_project.getString("name")));
                return;
            }
            // 判断未结束的转办单,操作失败：第%1行“%2”存在未完成的转办业务。
            if (unFinishedProjectIdList.contains(projectPkValue)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("操作失败：第%1$s行“%2$s”存在未完成的转办业务。",
                                "BidTransferValidatorPlugin_3", "scm-bid-opplugin", new Object[0]), i + 1, entry_project.getString("name")));
                return;
            }
        }

    }
}
