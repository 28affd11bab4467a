/*
 * Publishes and withdraws business negotiation invitations, and resets their publish status around
 * audit operations. On publish, beginOperationTransaction loads the linked negotiation bill and
 * gathers its distinct suppliers through getSupplierQC. For each supplier, createOnlieBustalkData
 * builds and saves one online negotiation record, then sendMessage notifies that supplier's
 * administrator and project partners. On unpublish, the online records and the suppliers'
 * operation quote records are deleted and the publish flag is cleared. The nested validator runs
 * first and gates both operations on bill status, publish status, the quote deadline and whether
 * any supplier has already quoted.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 商务谈判-数据发布取消发布
 */
public class NegotiateInviteOp extends AbstractOperationServicePlugIn {

    /**
     * Used by sendMessage to find the supplier's tender record for the bid project, so the message
     * can link to it.
     */
    protected IMyTenderService myTenderService = new MyTenderServiceImpl();

    /**
     * Adds every field that the publish, unpublish and audit steps read or write, so these fields
     * are loaded on the entities those steps receive.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bustalkid");
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("bidproject");
        fieldKeys.add("offerstoptime");
        fieldKeys.add("creator");
        fieldKeys.add("publishstatus");
        fieldKeys.add("publishdate");
        fieldKeys.add("publicman");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
        fieldKeys.add("status");

    }

    /**
     * Runs inside the operation transaction after validation and branches on the operation key;
     * any key other than publish or unpublish passes through untouched.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final String key = e.getOperationKey();
        final DynamicObject[] dataEntities = e.getDataEntities();
        // 发布
        if ("publish".equals(key)) {
            for (int i = 0; i < dataEntities.length; i++) {
                final DynamicObject dataEntity = dataEntities[i];
                final DynamicObject bustalkid = dataEntity.getDynamicObject("bustalkid");
                // An invitation with no linked negotiation bill is skipped entirely: it gets no
                // online records and no messages, and its publish status is not changed.
                if (bustalkid != null) {
                    final DynamicObject bustalk =
                            BusinessDataServiceHelper.loadSingle(bustalkid.getPkValue(), getAppId() + "_bustalk");
                    // Each distinct supplier across all bid sections gets exactly one online
                    // record and one message, even when it is listed in several sections.
                    Map<String, DynamicObject> supplierQC = this.getSupplierQC(bustalk);
                    Set<Map.Entry<String, DynamicObject>> entries = supplierQC.entrySet();
                    for (Map.Entry<String, DynamicObject> entry : entries) {
                        final String supplierId = entry.getKey();
                        // 构建谈判供应商表
                        createOnlieBustalkData(dataEntity, bustalk, supplierId);
                    }
                    // Publish status "1" is the value the validator requires for unpublish; the
                    // audit handlers and unpublish set it back to "0".
                    dataEntity.set("publishstatus", "1");
                    dataEntity.set("publishdate", new Date());
                    dataEntity.set("publicman", RequestContext.get().getUserId());
                    SaveServiceHelper.update(new DynamicObject[] {dataEntity});
                }

            }
        }
        // 撤销
        if ("unpublish".equals(key)) {
            for (int i = 0; i < dataEntities.length; i++) {
                final DynamicObject dataEntity = dataEntities[i];
                // Online records are found through their reference to this invitation, which
                // createOnlieBustalkData stores in the negotiateinvite field.
                DynamicObject[] onlieBustalk = getOnlieBustalk(dataEntity.getPkValue());
                List ids = new ArrayList<>(16);
                for (DynamicObject dynamicObject : onlieBustalk) {
                    ids.add(dynamicObject.getPkValue());
                }
                // 删除对应在线文件表
                if (ids.size() > 0) {
                    // The entity prefix comes from getTenAppId, which gives "ten" for the bid app
                    // and "resp" for any other app.
                    DeleteServiceHelper.delete(getTenAppId() + "_onlie_bustalk",
                            new QFilter[] {new QFilter("id", "in", ids)});
                }
                ids.clear();
                // The unpublish validator reports an error for any invitation whose bustalkid is
                // empty.
                DynamicObject bustalkF7 = dataEntity.getDynamicObject("bustalkid");
                DynamicObject bustalk =
                        BusinessDataServiceHelper.loadSingle(bustalkF7.getPkValue(), getAppId() + "_bustalk");
                // 获取供应商经营报价
                DynamicObject[] bustalkIpOpData = getBustalkIpOpData(bustalk);
                // Only ids are collected, because the delete below filters on id alone.
                for (DynamicObject bustalkIpOpDatum : bustalkIpOpData) {
                    ids.add(bustalkIpOpDatum.getPkValue());
                }
                // 删除谈判经营表
                if (ids.size() > 0) {
                    DeleteServiceHelper.delete(getAppId() + "_bustalk_operationip",
                            new QFilter[] {new QFilter("id", "in", ids)});
                }

                // 更新发布状态
                dataEntity.set("publishstatus", "0");
                // Publish status returns to "0", the value the publish validator requires, so the
                // invitation can be published again.
                dataEntity.set("modifytime", new Date());
                dataEntity.set("modifier", RequestContext.get().getUserId());
                SaveServiceHelper.update(new DynamicObject[] {dataEntity});
            }
        }
    }

    /**
     * Audit and submit-and-audit mark the invitation as unpublished ("0"), which makes it eligible
     * for publish. Unaudit clears the publish status and returns the bill status to "A", so
     * neither publish nor unpublish validation accepts it until it is audited again.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String key = e.getOperationKey();
        final DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(key, "unaudit") || StringUtils.equals(key, "audit")
                || StringUtils.equals(key, "submitandaudit")) {
            for (int i = 0; i < dataEntities.length; i++) {
                if (StringUtils.equals(key, "audit")) {
                    dataEntities[i].set("publishstatus", "0");
                }
                if (StringUtils.equals(key, "unaudit")) {
                    dataEntities[i].set("publishstatus", "");
                    dataEntities[i].set("status", "A");
                }
                if (StringUtils.equals(key, "submitandaudit")) {
                    dataEntities[i].set("publishstatus", "0");
                }
                // Each entity is saved on its own with a full save, unlike the partial update used
                // by publish and unpublish.
                SaveServiceHelper.save(new DynamicObject[] {dataEntities[i]});
            }
        }
    }


    /**
     * Loads the negotiation bill's operation quote records, limited to the suppliers currently
     * listed in its bid sections. Only the id is loaded, because the caller deletes by id.
     */
    private DynamicObject[] getBustalkIpOpData(DynamicObject bustalk) {
        Map<String, DynamicObject> supplierQC = this.getSupplierQC(bustalk);
        List<Long> supplierIds = new ArrayList<Long>(20);
        Set<Map.Entry<String, DynamicObject>> entries = supplierQC.entrySet();

        for (Map.Entry<String, DynamicObject> entry : entries) {
            // getSupplierQC keys suppliers by their primary key as a string, so each key is parsed
            // back to a long for the "in" filter on supplier.id.
            long supplierId = Long.parseLong(entry.getKey());
            supplierIds.add(supplierId);
        }

        QFilter filter = new QFilter("bustalkid.id", "=", Long.valueOf(bustalk.getPkValue().toString()));
        QFilter filter2 = new QFilter("supplier.id", "in", supplierIds);
        return BusinessDataServiceHelper.load(getAppId() + "_bustalk_operationip", "id",
                new QFilter[]{filter, filter2});
    }

    /**
     * Public so other code can look up the online records created for an invitation; offerstoptime
     * is loaded alongside the id.
     */
    public DynamicObject[] getOnlieBustalk(Object negotiateinviteId) {
        QFilter filter = new QFilter("negotiateinvite", "=", negotiateinviteId);
        return BusinessDataServiceHelper.load(getTenAppId() + "_onlie_bustalk", "id,offerstoptime",
                new QFilter[] {filter});
    }

    /**
     * 构建在线文件表
     *
     * @param dataEntity
     * @param bustalk
     * @param supplierId
     */
    private void createOnlieBustalkData(final DynamicObject dataEntity, final DynamicObject bustalk,
                                        final String supplierId) {
        // 设置单据id等系统信息
        String appid = "ten";
        // The online record entity prefix is "resp" for the "rebm" app and "ten" for every other
        // app.
        if("rebm".equals(getAppId())){
            appid = "resp";
        }
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(appid + "_onlie_bustalk");
        final DynamicObject onlie_bustalk = new DynamicObject(mainType);
        final ORM orm = ORM.create();

        // The id is generated up front, so the record carries its primary key before it is saved.
        final long id = orm.genLongId(mainType);
        onlie_bustalk.set("id", id);
        onlie_bustalk.set("creator", dataEntity.get("creator"));// 创建人
        onlie_bustalk.set("modifytime", new Date());
        onlie_bustalk.set("createtime", new Date());
        // New online records start in status "A".
        onlie_bustalk.set("billstatus", "A");// 暂存
        onlie_bustalk.set("currency", bustalk.get("currency"));// 币别
        // Stores the invitation itself as the reference; getOnlieBustalk filters on this field
        // when unpublish looks for records to delete.
        onlie_bustalk.set("negotiateinvite", dataEntity);// 商务谈判单
        onlie_bustalk.set("bustalktheme", dataEntity.getString("name"));// 谈判主题
        onlie_bustalk.set("org", dataEntity.getDynamicObject("org"));// 组织
        onlie_bustalk.set("bidproject", dataEntity.getDynamicObject("bidproject"));// 招标项目
        onlie_bustalk.set("offerstoptime", dataEntity.getDate("offerstoptime"));
        final DynamicObjectCollection entrys = onlie_bustalk.getDynamicObjectCollection("entry");
        // 从谈判页面拿取谈判表的标段
        final DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");

        // 招标项目
        final DynamicObject bidProject = bustalk.getDynamicObject("bidproject");

        // Walks every bid section of the negotiation bill; a section adds an entry row only when
        // the target supplier appears in its supplier list.
        for (final Iterator sectionIter = bidsections.iterator(); sectionIter.hasNext();) {
            final DynamicObject bidsection = (DynamicObject)sectionIter.next();

            final DynamicObjectCollection querySupplierEntity = bidsection.getDynamicObjectCollection("supplierentry");
            final DynamicObjectCollection supplierdetail = bidsection.getDynamicObjectCollection("supplierdetail");
            final Iterator supplierIter = querySupplierEntity.iterator();
            // The detail iterator is created once per section and never reset. Within a section,
            // the supplier's detail rows are therefore copied only under the first matching entry
            // row, and any later matching entry row in that section gets an empty detail list.
            final Iterator supplierdetailIter = supplierdetail.iterator();

            // 取出供应商列表中选中的供应商并保存进入在线文件
            int seq = 1;
            // seq is reset for each section. If the supplier is listed once in each of two
            // sections, both entry rows get seq 1.
            while (supplierIter.hasNext()) {
                DynamicObject supplierentity = (DynamicObject)supplierIter.next();
                DynamicObject supplier = supplierentity.getDynamicObject("supplier");
                if (supplier != null && StringUtils.equals(supplierId, supplier.getPkValue().toString())) {
                    // The header supplier is set again on every match, but every match carries the
                    // same supplier id, so the value stays that supplier.
                    onlie_bustalk.set("supplier", supplier);

                    DynamicObject entry = entrys.addNew();
                    entry.set("seq", seq++);
                    entry.set("sectionid", bidsection.getPkValue());
                    entry.set("sectionname", bidsection.getString("sectionname"));

                    DynamicObjectCollection onSupplierDetails = entry.getDynamicObjectCollection("supplierdetail");

                    int index = 1;
                    // Copies only the detail rows whose pursupplier matches, numbering them from 1
                    // within this entry row. For example, detail rows for suppliers A, B, A with
                    // target A yield two copied rows, with seq 1 and 2.
                    while (supplierdetailIter.hasNext()) {
                        DynamicObject supplierdetailentity = (DynamicObject)supplierdetailIter.next();
                        DynamicObject pursupplier = supplierdetailentity.getDynamicObject("pursupplier");
                        if (pursupplier != null && StringUtils.equals(supplierId, pursupplier.getPkValue().toString())) {
                            DynamicObject onSupplierDetail = onSupplierDetails.addNew();
                            onSupplierDetail.set("seq", index++);
                            onSupplierDetail.set("purentrycontent", supplierdetailentity.getString("purentrycontent"));
                            onSupplierDetail.set("purentryproject",
                                supplierdetailentity.getDynamicObject("purentryproject"));

                            // The resource item is copied only for the "rebm" app.
                            if(getAppId().equals("rebm")){
                                onSupplierDetail.set("resourceitem", supplierdetailentity.getDynamicObject("resourceitem"));
                            }
                            onSupplierDetail.set("materialid", supplierdetailentity.getDynamicObject("materialid"));
                            onSupplierDetail.set("baseunit", supplierdetailentity.getDynamicObject("baseunit"));
                            onSupplierDetail.set("materialdes", supplierdetailentity.getString("materialdes"));
                            onSupplierDetail.set("qty", supplierdetailentity.get("qty"));
                        }
                    }
                }
            }

        }

        // supplierId comes from these same sections' supplier lists, so at least one entry row
        // matches before the record is saved.
        SaveServiceHelper.save(new DynamicObject[] {onlie_bustalk});
        // The bid project passed on is the negotiation bill's bid project, not the invitation's
        // bidproject field.
        sendMessage(dataEntity, bidProject, Long.valueOf(supplierId),getAppId());
    }

    /**
     * 发送消息：谈判公告发布，通知供应商负责人及项目联系人
     *
     * @param negotiateInvite 商务谈判对象
     * @param bidProject      招标项目
     * @param supplierId      供应商ID
     * @param appId           应用ID
     */
    public void sendMessage(final DynamicObject negotiateInvite, final DynamicObject bidProject,
                            final Long supplierId, final String appId) {
        // Messaging depends on the app's "enable" system parameter, read at the root org. When it
        // is off, nothing is sent, though the online record has already been saved by the caller.
        final boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            return;
        }
        // 消息格式

        final HashMap<String, Object> msgParam = new HashMap<String, Object>();
        // Sets the form the message opens: resp_mytender for "rebm" and ten_mytender otherwise.
        if("rebm".equals(appId)){
            msgParam.put("formId", "resp_mytender");
        }else{
            msgParam.put("formId", "ten_mytender");
        }
        msgParam.put("appId", appId);
        // 业务实体
        msgParam.put("msgentity", "bid_negotiate_invite");
        // 消息模板场景
        msgParam.put("tplScene", "publishnegotiate");
        // 跳转页面的按钮操作
        msgParam.put("operation", "publish");

        // 推送消息需要的参数
        // 消息的标题
        msgParam.put("title", null);
        // 消息的内容
        msgParam.put("content", null);
        // 我的投标id
        // 获取当前招标项目下当前供应商的我的投标数据
        final DynamicObject myTender =
                myTenderService.getMyTenderByBidProjectAndSupplier((Long)bidProject.getPkValue(), supplierId);
        // When the supplier has no tender record for the project, pkId is sent as 0.
        long tenderPk = 0L;
        if (myTender != null) {
            tenderPk = (Long)myTender.getPkValue();
        }
        // 我的投标
        msgParam.put("pkId", tenderPk);
        // 商务谈判单主键
        msgParam.put("id", negotiateInvite.getPkValue());
        msgParam.put("targetButtonId", "button_negotiate_info");
        msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId", "targetButtonId"));
        // 接收消息的用户id
        final Set<Long> receiveUserIds = new HashSet<>();
        // For "rebm" the supplier administrator comes from the resource library supplier;
        // otherwise it comes from the regular supplier. The set collapses duplicates if the
        // administrator is also a project partner.
        if("rebm".equals(appId)){
            //查找供应商负责人
            //查询资源库中的供应商负责人
            final Long adminUserId = SupplierHelper.listAdminUserIdByResmSupplier(supplierId);
            receiveUserIds.add(adminUserId);
        }else{
            final Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierId);
            // 向供应商负责人发送消息
            receiveUserIds.add(adminUserId);
        }

        //查询供应商的接收消息人
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish","bidsection,sectionname,supplier,projectpartner",
                new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "=", "P")});

        // The bid publication is the one for this bid project in status "P"; its section supplier
        // rows supply the project partner for each supplier.
        DynamicObjectCollection bidSection = bidPublish.getDynamicObjectCollection("bidsection");

        for (DynamicObject sectionEntry : bidSection) {
            DynamicObjectCollection supplierentry = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject entry : supplierentry) {
                DynamicObject supplier = entry.getDynamicObject("supplier");

                // Long.equals compares against the autoboxed long from getLong, so matching is by
                // value; rows for other suppliers are skipped.
                if (!supplierId.equals(supplier.getLong("id"))) {
                    continue;
                }

                DynamicObject projectPartner = entry.getDynamicObject("projectpartner");

                // Only rows that have a project partner add a receiver. A partner repeated across
                // several sections is added once because of the set.
                if (projectPartner != null) {
                    receiveUserIds.add((Long) projectPartner.getPkValue());
                }
            }
        }

        // The notify type is resolved from the same scene and entity keys that were put into
        // msgParam.
        final String notifyType = MessageChannelUtil.getNotifyType("publishnegotiate", "bid_negotiate_invite");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, new ArrayList(receiveUserIds), notifyType);
    }

    /**
     * 获取qc供应商
     *
     * @param bustalk
     * @return 供应商id与供应商的映射
     */
    private Map<String, DynamicObject> getSupplierQC(final DynamicObject bustalk) {
        // Keyed by the supplier primary key as a string, keeping the first occurrence. A null bill
        // yields an empty map, so callers loop zero times. HashMap leaves the iteration order, and
        // so the order of record creation and messages, unspecified.
        Map<String, DynamicObject> supplierMap = new HashMap<>();
        if (bustalk != null) {
            final DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
            // 需要对标段循环
            for (final Iterator sectionIter = bidsections.iterator(); sectionIter.hasNext();) {
                final DynamicObject bidsection = (DynamicObject)sectionIter.next();
                final DynamicObjectCollection querySupplierEntity =
                        bidsection.getDynamicObjectCollection("supplierentry");
                final DynamicObjectCollection supplierdetail = bidsection.getDynamicObjectCollection("supplierdetail");
                final Iterator supplierIter = querySupplierEntity.iterator();
                final Iterator supplierdetailIter = supplierdetail.iterator();
                // 收集不重复的供应商
                while (supplierIter.hasNext()) {
                    DynamicObject supplierentity = (DynamicObject)supplierIter.next();
                    DynamicObject supplier = supplierentity.getDynamicObject("supplier");
                    if (supplier != null) {
                        // Rows with an empty supplier are skipped, and a supplier listed in
                        // several sections is kept only once.
                        if (!supplierMap.containsKey(supplier.getPkValue().toString())) {
                            supplierMap.put(supplier.getPkValue().toString(), supplier);
                        }
                    }
                }
            }
        }
        return supplierMap;
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added for every operation handled by this plug-in, but validate only
        // checks the publish and unpublish keys.
        e.addValidator(new ValidatorForBidPublish());
    }

    /**
     * 发布校验器
     *
     */
    private static class ValidatorForBidPublish extends AbstractValidator {

        @Override
        public void validate() {
            final String key = this.getOperateKey();
            final ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Publish requires status "C" (audited) and publish status "0".
            if (StringUtils.equals(key, "publish")) {
                // The current time is taken once, so every entity is compared against the same
                // instant.
                final Date nowDate = new Date();
                for (final ExtendedDataEntity de : dataEntities) {
                    final String billsatus = (String)de.getValue("status");
                    final String publishstatus = (String)de.getValue("publishstatus");
                    // For example, bill status "C" with publish status "0" passes; status "C" with
                    // "1", or with the empty value that unaudit leaves, fails.
                    if (!"C".equals(billsatus) || !"0".equals(publishstatus)) {
                        this.addErrorMessage(de, ResManager.loadKDString("仅支持对已审核且未发布的数据进行发布。",
                            "NegotiateInviteOp_1", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }

                    // 判断报价截止时间
                    final Date offerstoptime = (Date)de.getValue("offerstoptime");
                    if (offerstoptime != null) {
                        // compareTo >= 0 means a deadline equal to the current instant already
                        // blocks publishing; an empty deadline never blocks.
                        if (nowDate.compareTo(offerstoptime) >= 0) {
                            this.addErrorMessage(de,
                                ResManager.loadKDString("当前单据已到达报价截止时间，不允许发布。", "NegotiateInviteOp_2",
                                    "scm-bid-opplugin", new Object[0]));
                            continue;
                        }
                    }

                }
            }
            if (StringUtils.equals(key, "unpublish")) {
                for (final ExtendedDataEntity de : dataEntities) {
                    final String billsatus = (String)de.getValue("status");
                    final String publishstatus = (String)de.getValue("publishstatus");
                    if (!"C".equals(billsatus) || !"1".equals(publishstatus)) {
                        this.addErrorMessage(de, ResManager.loadKDString("仅支持对已审核且已发布的数据进行撤销发布。",
                            "NegotiateInviteOp_3", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }

                    // 判断是否有供应商提交了谈判报价,循环bustalkid标段的供应商条目，取出是否提交报价isoffer
                    final DynamicObject bustalkid = (DynamicObject)de.getValue("bustalkid");
                    if (bustalkid != null) {
                        // The app id here comes from the entity type of the validator's entity
                        // key, because this static class cannot call the plug-in's getAppId.
                        boolean isoffer = false;
                        final DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(bustalkid.getPkValue(),
                                EntityMetadataCache.getDataEntityType(this.getEntityKey()).getAppId() + "_bustalk");
                        final DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
                        // 需要对标段循环
                        sections : for (final Iterator sectionIter = bidsections.iterator(); sectionIter.hasNext();) {
                            final DynamicObject bidsection = (DynamicObject)sectionIter.next();
                            final DynamicObjectCollection querySupplierEntity =
                                    bidsection.getDynamicObjectCollection("supplierentry");
                            final Iterator supplierIter = querySupplierEntity.iterator();
                            // 取出供应商列表中的供应商
                            while (supplierIter.hasNext()) {
                                final DynamicObject entity = (DynamicObject)supplierIter.next();
                                // isoffer is overwritten for each row. The labeled break stops at
                                // the first row that is true. If the loops finish without
                                // breaking, isoffer holds the last row's value, which is false,
                                // and with no supplier rows it stays false. So isoffer ends true
                                // only when some supplier has quoted.
                                isoffer = entity.getBoolean("isoffer");
                                if (isoffer) {
                                    break sections;
                                }
                            }

                        }
                        if (isoffer) {
                            this.addErrorMessage(de,
                                    ResManager.loadKDString("已有供应商提交谈判报价，不允许进行撤销发布。", "NegotiateInviteOp_5",
                                            "scm-bid-opplugin", new Object[0]));
                            continue;
                        }
                    } else {
                        // An invitation without a linked negotiation bill cannot be unpublished.
                        this.addErrorMessage(de,
                                ResManager.loadKDString("关联的商务谈判数据异常。","NegotiateInviteOp_4",
                                        "scm-bid-opplugin", new Object[0]));
                        continue;
                    }
                }
            }

        }
    }

    /**
     * 获取appId
     *
     * @return 单据所属应用的appId
     */
    public String getAppId() {
        // billEntityType is the entity type of the bill the operation runs on, inherited from the
        // plug-in base class.
        return billEntityType.getAppId();
    }
    /**
     * Maps "bid" to "ten" and any other app id to "resp"; only the unpublish delete path uses it.
     */
    private String getTenAppId() {
        return getAppId().equals("bid") ? "ten":"resp";
    }

}
