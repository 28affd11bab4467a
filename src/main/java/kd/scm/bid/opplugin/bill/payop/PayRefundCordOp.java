/*
 * Handles the submit, audit, unaudit, save and delete operations of a refund bill, whose bid
 * sections hold supplier rows linked to pay-list records through paylistid. On submit it records
 * submitter and time; on audit and unaudit, at transaction begin, it moves the qualifying supplier
 * rows and their t_bidpay_list rows to status 3 or 2 with a single SQL update. After save or
 * submit it rebuilds a type 02 link record keyed by the bill id in the app's playrecord_playlist
 * entity, and it removes that record on delete. After audit it sends a refund message per updated
 * supplier row, using the app prefix that getAppId derives from the bid project.
 */
package kd.scm.bid.opplugin.bill.payop;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.paycomon.PaySendMsg;
import kd.scm.bid.common.util.MessageChannelUtil;

/**
 * @Description: 退款单的操作
 */
public class PayRefundCordOp extends AbstractOperationServicePlugIn {

    // 数据源为scm
    private static DBRoute DBROUTE = DBRoute.of("scm");

    /**
     * These keys load the section and supplier-row fields read by dealAuditAndUnaudit,
     * generRecordRelease and sendMsg, plus bidproject for getAppId; a missing key leaves that
     * field absent on the entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billno");
        keys.add("billstatus");
        keys.add("bidproject");
        keys.add("bidsection");
        keys.add("bidsection.sectionname");
        keys.add("supplierentry");
        keys.add("supplierentry.status");
        keys.add("supplierentry.supplier");
        keys.add("supplierentry.paylistid");
        // 提交人和提交日期是为了保存记录
        keys.add("submittor");
        keys.add("submittime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataList = e.getDataEntities();
        // Every submitted bill is stamped at transaction begin; the args parameter is passed on
        // but not used by beginSubmitTransaction.
        if ("submit".equals(operationKey)) {
            Arrays.stream(e.getDataEntities()).forEach(model -> beginSubmitTransaction(e, model));
        }
        // 审核的时候，更新和本单据关联的支付单的状态
        if ("audit".equals(operationKey)) {
            for (DynamicObject data : dataList) {
                dealAuditAndUnaudit(data, true);
            }
        }
        // 反审核的时候，把和单据关联的支付单的状态改回
        if ("unaudit".equals(operationKey)) {
            for (DynamicObject data : dataList) {
                dealAuditAndUnaudit(data, false);
            }
        }
    }

    /**
     * 记录提交人和提交日期
     *
     * @param args
     * @param model
     */
    protected void beginSubmitTransaction(BeginOperationTransactionArgs args,
            DynamicObject model) {
        // The current user's id value itself is stored in submittor.
        model.set("submittor", RequestContext.get().getCurrUserId());
        model.set("submittime", new Date());

    }

    /**
     * 处理审核和反审核操作时，支付单状态的改变
     *
     * @param data
     * @param auditFlag
     */
    public void dealAuditAndUnaudit(DynamicObject data, boolean auditFlag) {
        // The target status is 3 on audit and 2 on unaudit; the same value is set on the bill's
        // supplier rows and used as fstatus in the SQL.
        String payStaus = "3";
        if (!auditFlag) {
            payStaus = "2";
        }
        DynamicObjectCollection bidsection = data.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidIter = bidsection.iterator();
        StringBuilder ids = new StringBuilder();
        while (bidIter.hasNext()) {
            DynamicObject bidsectionRow = bidIter.next();
            DynamicObjectCollection supplierentry = bidsectionRow
                    .getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject supplierRow = supplierIter.next();
                //以下三种供应商状态跳过
                String status = supplierRow.getString("status");
                // The skipped statuses here are 0, 4 and 1, and a skipped row also keeps its pay
                // list out of the update. Example: on audit, rows in statuses 2, 1 and 2 give two
                // rows set to 3 and one left alone; any other value, null included, is
                // overwritten.
                if (StringUtils.equals(status, "0") ||
                        StringUtils.equals(status, "4") ||
                        StringUtils.equals(status, "1")){
                    continue;
                }else {
                    supplierRow.set("status", payStaus);
                    long paylistid = supplierRow.getLong("paylistid");
                    // Each id is followed by a comma; for example, ids 7 and 9 build "7,9,", and
                    // the substring below drops the last character to give "7,9".
                    ids.append(paylistid);
                    ids.append(',');
                }
            }
        }
        // An empty builder means no row qualified, so no statement is issued.
        if (ids != null && ids.length() > 0) {
            // With the example above on audit, this becomes: update t_bidpay_list set fstatus =
            // '3' where fid in ( 7,9 ).
            String sql = String.format("update t_bidpay_list set fstatus = '%s' where fid in ( %s )", payStaus, ids.substring(0, ids.length() - 1));
            // The statement runs directly on the scm route and changes only fstatus, bypassing the
            // pay-list entity's own operations.
            DB.execute(new  DBRoute("scm"), sql);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataList = e.getDataEntities();
        // 暂存、提交
        if ("save".equals(key) || "submit".equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                // The app prefix is resolved from each bill's own project, so link entity names
                // are chosen bill by bill.
                String appId = getAppId(bidProject);
                generRecordRelease(data, appId);
            }
        }
        //删除功能
        if ("delete".equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                String appId = getAppId(bidProject);
                deleteRelease(data, appId);
            }
        }
        // 审核操作后，发送消息
        if ("audit".equals(key)) {
            // sendMsg repeats the status filter from dealAuditAndUnaudit, so only the rows that
            // the audit moved receive a message.
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                String appId = getAppId(bidProject);
                sendMsg(data, appId);
            }
        }
        if ("unaudit".equals(key)) {
            for (DynamicObject data : dataList) {
            }
        }
        if ("auditing_save".equals(key)) {
            for (DynamicObject data : dataList) {
            }
        }
    }

    /**
     * The link record's id is the refund bill's pk, so there is at most one per bill. An existing
     * one is deleted, and a new one is built with one type 02 refrenceentity entry for every
     * supplier row, regardless of status.
     */
    public void generRecordRelease(DynamicObject data, String appId) {
        // 已存在本单据的关联记录则先删除，再按当前的供应商分录重新生成
        boolean exists = QueryServiceHelper.exists(appId + "_playrecord_playlist",
                new QFilter[] { new QFilter("id", "=", data.getPkValue()) });
        // Deleting first matters because the rebuilt record takes the same id as the old one.
        if (exists) {
            deleteRelease(data, appId);
        }
        // The entity name is the app prefix plus _playrecord_playlist; for example, appId bid
        // gives bid_playrecord_playlist.
        MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId + "_playrecord_playlist");
        DynamicObject typeRecord = new DynamicObject(payMainType);
        Object dataPK = data.getPkValue();
        typeRecord.set("id", dataPK);
        typeRecord.set("entitytypeid", appId + "_playrecord_playlist");
        typeRecord.set("playrecordtype", "02");
        DynamicObjectCollection entryentity = typeRecord.getDynamicObjectCollection("refrenceentity");
        DynamicObjectCollection bidsection = data.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidIter = bidsection.iterator();
        while (bidIter.hasNext()) {
            DynamicObject bidsectionRow = bidIter.next();
            DynamicObjectCollection supplierentry = bidsectionRow.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                Object paylistid = row.get("paylistid");
                DynamicObject addNew = entryentity.addNew();
                addNew.set("playlistid", paylistid);
                addNew.set("recordid", dataPK);
                addNew.set("entitytype", "02");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { typeRecord });
    }

    /**
     * Deletes by id equal to the bill's pk, the same key that generRecordRelease saves under.
     */
    public void deleteRelease(DynamicObject data, String appId) {
        DeleteServiceHelper.delete(appId + "_playrecord_playlist",
                new QFilter[] { new QFilter("id", "=", data.getPkValue()) });
    }

    /**
     * 按供应商分录逐行发送消息
     *
     * @param data
     */
    public void sendMsg(DynamicObject data, String appId) {

        // dealSendRow is called once per supplier row that the audit updated, with no
        // de-duplication across rows or sections.
        String operationKey = "refund";
        // The refund key is passed through dealSendRow as the message's operation value.
        DynamicObjectCollection bidsection = data.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
        while (bidsectionIter.hasNext()) {
            DynamicObject sectionRow = bidsectionIter.next();
            DynamicObjectCollection supplierentry = sectionRow.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
            while (supplierEntryIter.hasNext()) {
                DynamicObject row = supplierEntryIter.next();
                // Rows in status 0, 1 or 4 were skipped by the audit update, so they get no message.
                String status = row.getString("status");
                if (StringUtils.equals(status, "0") ||
                        StringUtils.equals(status, "4") ||
                        StringUtils.equals(status, "1")){
                    continue;
                }
                dealSendRow(row, appId, operationKey);

            }

        }
    }

    /**
     * 处理发送消息的每行数据
     *
     * @param row
     * @param appId
     * @param operationKey
     */
    public void dealSendRow(DynamicObject row, String appId, String operationKey) {

        // Only this row's supplier goes into the set, so each PaySendMsg call addresses one
        // supplier.
        Set<Long> sentSupplierIds = new HashSet<>();
        HashMap<String, Object> msgParam = new HashMap<>();
        //支付情况表的ID
        Long id = (Long) row.get("paylistid");
        msgParam.put("id", id);
        // The pay list comes from the app-prefixed pay_list entity; its bidproject and supplier
        // are dereferenced without checks, so both must be set.
        DynamicObject payList = BusinessDataServiceHelper.loadSingle(id, appId + "_pay_list");
        DynamicObject bidProject = payList.getDynamicObject("bidproject");
        Long projectId = (Long) bidProject.getPkValue();
        Long supplierId = (Long) payList.getDynamicObject("supplier").getPkValue();
        String notifyType = null;
        // Pay-list type 0 picks the refundenderfee scene, and any other type, null included, picks
        // bidpayrefund; the notify type is fetched for the chosen scene on bid_pay_list.
        if("0".equals(payList.getString("type"))){
            msgParam.put("tplScene", "refundenderfee");
             notifyType = MessageChannelUtil.getNotifyType("refundenderfee","bid_pay_list");
        }else {
            msgParam.put("tplScene", "bidpayrefund");
             notifyType = MessageChannelUtil.getNotifyType("bidpayrefund","bid_pay_list");

        }
        sentSupplierIds.add(supplierId);

        // 查找供应商在该项目下的我的投标记录（可能加载不到）
        DynamicObject myTender =null;
        // App bid looks in ten_mytender and other apps look in resp_mytender, matching both
        // project and supplier; the first value returned is taken, or null when there is none.
        if("bid".equals(appId)){
            DynamicObject[] myTenderArr = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ten_mytender"),
                    new QFilter[]{new QFilter("bidproject","=",projectId),
                            new QFilter("supplier","=",supplierId)}).values().toArray(new DynamicObject[0]);
            myTender = myTenderArr.length>0?myTenderArr[0]:null;
        }else {
            DynamicObject[] myTenderArr = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("resp_mytender"),
                    new QFilter[]{new QFilter("bidproject","=",projectId),
                            new QFilter("supplier","=",supplierId)}).values().toArray(new DynamicObject[0]);
            myTender = myTenderArr.length>0?myTenderArr[0]:null;

        }
        // pkId falls back to 0 when no tender record matched.
        Long tenderPk = 0L;
        if(myTender !=null){
            tenderPk = myTender.getLong("id");
        }


        msgParam.put("notifyType", notifyType);
        msgParam.put("pkId", tenderPk);
        msgParam.put("title", null);
        msgParam.put("content", null);
        // The message entity is always bid_pay_list; only formId and appId change with the app.
        msgParam.put("msgentity", "bid_pay_list");
        msgParam.put("operation", operationKey);
        msgParam.put("targetButtonId","button_bid_pay");
        msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId", "targetButtonId"));
        msgParam.put("appId", appId);
        // formId is the same entity that was searched for the tender, so it agrees with pkId.
        if("bid".equals(appId)){
            msgParam.put("formId", "ten_mytender");
        }else {
            msgParam.put("formId", "resp_mytender");
        }
         PaySendMsg.sendMessage(msgParam, projectId, sentSupplierIds, appId);
    }


    /**
     * Returns bid unless the project's entitytypeid contains an underscore, in which case it
     * returns the part before the first underscore; for example, resp_project yields resp, and
     * null yields bid.
     */
    public String getAppId(DynamicObject bidProject) {
        String appId = "bid";
        // 招标项目未加载entitytypeid时重新加载，appId取其前缀
        if (!bidProject.getDataEntityType().getProperties().containsKey("entitytypeid")) {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        }
        String typeId = bidProject.getString("entitytypeid");
        if (typeId != null && typeId.indexOf('_') != -1) {
            appId = typeId.substring(0, typeId.indexOf('_'));
        }
        return appId;
    }
}
