/*
 * Operation plugin for a bid-bottom-make bill. On save, submit and auditing_save it rewrites the
 * stored bill. On delete it removes the bill and has it created again, and on audit and unaudit it
 * changes the bill's status. saveEntity copies the submitted amounts onto a freshly loaded copy of
 * the bill. getAppId derives the entity name prefix from the linked bid project, and both the
 * transaction and the unaudit validator use it. The unaudit validator refuses the operation once
 * the project's bid-opening records, or its decision records when no bid-opening exists, have
 * moved past their early statuses.
 */
package kd.scm.bid.opplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBottomMakeService;
import kd.scm.bid.business.bill.serviceImpl.BidBottomMakeServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidBottomMakeOperationPlugin extends AbstractOperationServicePlugIn {
    /**
     * Protected so a subclass can swap in another service; it is used only after a delete, to
     * create the bill for the project again.
     */
    protected IBidBottomMakeService bottomMakeService = new BidBottomMakeServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that saveEntity, the delete branch and the validator read, so they are
        // loaded on the data entities handed to the operation.
        List<String> keys = e.getFieldKeys();
        keys.add("billstatus");
        keys.add("comment");
        keys.add("bidbottomamount");
        keys.add("bidproject");
        keys.add("bidsection");
        keys.add("projectentry");
        keys.add("declareamount");
        keys.add("projectentry.finalauditamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataList = e.getDataEntities();
        // Save and submit both go through saveEntity, which picks the bill status from the
        // operation key.
        if ("save".equals(key) || "submit".equals(key)) {
            for (DynamicObject data : dataList) {
                saveEntity(key, data);
            }
        }
        if ("delete".equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                String appId = getAppId(bidProject);
                // The entity name is built from the project's app prefix, for example prefix abc
                // gives abc_bottom_make, so the same plugin serves several apps.
                String entityName = appId + "_bottom_make";
                DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", "=", data.getPkValue())});
                // After the row is deleted, the service is given the project id and the app prefix
                // to create a bottom-make bill for the project again.
                bottomMakeService.createBottomMakeByBidProject(bidProject.getLong("id"), appId);
            }
        }
        if ("audit".equals(key)) {
            for (DynamicObject data : dataList) {
                // Audit and unaudit set the status on the operation's own entity and write it
                // straight away with update.
                data.set("billstatus", BillStatusEnum.AUDITED.getVal());
                SaveServiceHelper.update(data);
            }
        }
        if ("unaudit".equals(key)) {
            for (DynamicObject data : dataList) {
                data.set("billstatus", BillStatusEnum.SAVE.getVal());
                SaveServiceHelper.update(data);
            }
        }

        if ("auditing_save".equals(key)) {
            for (DynamicObject data : dataList) {
                saveEntity(key, data);
            }
        }
    }

    private void saveEntity(String key, DynamicObject data) {
        Object pkValue = data.getPkValue();
        DynamicObject bidProject = data.getDynamicObject("bidproject");
        String entityName = getAppId(bidProject) + "_bottom_make";
        // The stored bill is loaded again by primary key and only selected fields are copied onto
        // it, so every other field keeps its stored value rather than the submitted one.
        DynamicObject storedBill = BusinessDataServiceHelper.loadSingle(pkValue, entityName);
        DynamicObjectCollection bidSectionEntryTmp = data.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidSectionEntry = storedBill.getDynamicObjectCollection("bidsection");
        // Rows are paired by position, so the submitted section and project rows must be in the
        // same order as the stored ones and at least as many, or get(i) and get(j) throw an index
        // error.
        for (int i = 0; i < bidSectionEntry.size(); i++) {
            DynamicObjectCollection proEntryTmp = bidSectionEntryTmp.get(i).getDynamicObjectCollection("projectentry");
            DynamicObjectCollection proEntry = bidSectionEntry.get(i).getDynamicObjectCollection("projectentry");
            for (int j = 0; j < proEntry.size(); j++) {
                proEntry.get(j).set("declareamount", proEntryTmp.get(j).getBigDecimal("declareamount"));
                proEntry.get(j).set("finalauditamount", proEntryTmp.get(j).getBigDecimal("finalauditamount"));
            }
            bidSectionEntry.get(i).set("projectentry", proEntry);
        }
        storedBill.set("bidbottomamount", data.get("bidbottomamount"));
        storedBill.set("comment", data.get("comment"));

        // saveEntity is called only with save, submit or auditing_save, so one of the three
        // branches always replaces the empty default; for example submit stores the SUBMIT value.
        String billStatus = "";
        if ("save".equals(key)) {
            billStatus = BillStatusEnum.SAVE.getVal();
        } else if ("submit".equals(key)) {
            billStatus = BillStatusEnum.SUBMIT.getVal();
        } else if ("auditing_save".equals(key)) {
            billStatus = BillStatusEnum.AUDITING.getVal();
        }
        storedBill.set("billstatus", billStatus);
        storedBill.set("bidsection", bidSectionEntry);
        SaveServiceHelper.update(storedBill);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the unaudit key is checked; for every other key this validator adds no errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject data = dataEntity.getDataEntity();
                    if ("unaudit".equals(key)) {
                        DynamicObject bidProject = data.getDynamicObject("bidproject");
                        String appId = BidBottomMakeOperationPlugin.this.getAppId(bidProject);
                        // Each bid-opening record of the project whose status is outside DISBEGIN,
                        // SAVE, INVALID and INVALIDXX adds one error, so a single record can
                        // collect several identical messages.
                        DynamicObject[] bidOpenList = BusinessDataServiceHelper.load(appId + "_bidopen", "billstatus", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
                        if (bidOpenList != null && bidOpenList.length > 0) {
                            for (DynamicObject bidOpen : bidOpenList) {
                                String billStatus = bidOpen.getString("billstatus");
                                if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus) && !BillStatusEnum.SAVE.getVal().equals(billStatus) && !BillStatusEnum.INVALID.getVal().equals(billStatus) && !BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("您选择的记录已发生开标业务，不允许反审核", "BidBottomMakeOperationPlugin_0", "scm-bid-opplugin", new Object[0]));
                                }
                            }
                        } else {
                            // Decision records are consulted only when the project has no
                            // bid-opening records at all, and they get the same status test.
                            DynamicObject[] bidDecisionList = BusinessDataServiceHelper.load(appId + "_decision", "billstatus", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
                            if (bidDecisionList != null && bidDecisionList.length > 0) {
                                for (DynamicObject bidDecision : bidDecisionList) {
                                    String billStatus = bidDecision.getString("billstatus");
                                    if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus) && !BillStatusEnum.SAVE.getVal().equals(billStatus) && !BillStatusEnum.INVALID.getVal().equals(billStatus) && !BillStatusEnum.INVALIDXX.getVal().equals(billStatus)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("您选择的记录已发生定标业务，不允许反审核", "BidBottomMakeOperationPlugin_1", "scm-bid-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the text before the first underscore of the project's entitytypeid, for example
     * abc_project gives abc; a null type or one without an underscore leaves the default bid.
     */
    public String getAppId(DynamicObject bidProject) {
        String appId = "bid";
        // When the passed object was loaded without entitytypeid, the full bid_project is loaded
        // by its primary key so that the type can be read.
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
