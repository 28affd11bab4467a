/*
 * Handles save, submit, audit and their undo operations for bid template records. Before the
 * transaction, it sets the org fields, control strategy, enable flag, entity type id and audit
 * fields according to the operation. Audit-type and undo operations also write each record back
 * straight away through SaveServiceHelper. A registered validator rejects save, submit or
 * submitaudit when another record of the same entity type already uses the same number or name.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招标模板操作插件
 */
public class BidTemplateManageOp extends AbstractOperationServicePlugIn {

    /**
     * Used by both the switch and the validator, so they recognise the same combined
     * submit-and-audit key.
     */
    private static final String SUBMIT_AUDIT = "submitaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields listed here are loaded into the data entities, so the sets below and the
        // validator's reads find them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("type");
        fieldKeys.add("org");
        fieldKeys.add("createorg");
        fieldKeys.add("enable");
        fieldKeys.add("default");
        fieldKeys.add("status");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("entitytypeid");
        fieldKeys.add("useorg");
        fieldKeys.add("ctrlstrategy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // billEntityType comes from the plugin base class; for example, an app id of bid gives an
        // entitytypeid of bid_templatemanage.
        String appId = billEntityType.getAppId();
        String entityTypeId = String.join("_", appId,"templatemanage");
        switch (operationKey) {
            case "save":
            case "submit": {
                for (DynamicObject data : datas) {
                    DynamicObject org = data.getDynamicObject("org");
                    // The chosen org is copied into createorg and useorg, so the three match after
                    // save or submit; ctrlstrategy is forced to "7" and default to "0".
                    data.set("org", org);
                    data.set("createorg", org);
                    data.set("useorg", org);
                    data.set("ctrlstrategy", "7");
                    // Saving or submitting clears enable, so a template is only marked enabled
                    // ("1") by an audit.
                    data.set("enable", "");
                    data.set("default", "0");
                    data.set("entitytypeid",entityTypeId);
                }
            }
            break;
            case "audit":
            case SUBMIT_AUDIT: {
                for (DynamicObject data : datas) {
                    DynamicObject org = data.getDynamicObject("org");
                    data.set("org", org);
                    data.set("createorg", org);
                    data.set("useorg", org);
                    data.set("ctrlstrategy", "7");
                    data.set("status", BillStatusEnum.AUDITED.getVal());
                    data.set("enable", "1");
                    data.set("entitytypeid",entityTypeId);
                    // The auditor is the current request's user and auditdate is the server time;
                    // each record is saved separately inside the loop.
                    RequestContext requestContext = RequestContext.get();
                    data.set("auditor",requestContext.getUserId());
                    data.set("auditdate",new Date());
                    SaveServiceHelper.save(new DynamicObject[]{data});
                }
            }
            break;
            case "unsubmit":
            case "unaudit": {
                // Undo clears enable, resets auditor to 0 and auditdate to null, and writes each
                // record with update; status is not changed here.
                for (DynamicObject data : datas) {
                    data.set("enable", "");
                    data.set("auditor", 0L);
                    data.set("auditdate",null);
                    SaveServiceHelper.update(new DynamicObject[]{data});
                }
            }
            break;
            // Any other operation key leaves the records untouched.
            default:
            {
            }
            break;
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                // Only save, submit and submitaudit are checked here; a plain audit skips the
                // uniqueness rules.
                if("save".equals(key) || "submit".equals(key) || SUBMIT_AUDIT.equals(key)) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject templateManage = dataEntity.getDataEntity();
                        String number = templateManage.getString("number");
                        String name = templateManage.getString("name");
                        // The entity type name serves as both the table queried and the
                        // entitytypeid filter value. Excluding the record's own pk lets an
                        // existing record keep its own number and name.
                        String entityTypeID = templateManage.getDataEntityType().getName();
                        QFilter noFilter = new QFilter("number", "=", number);
                        QFilter nameFilter = new QFilter("name", "=", name);
                        QFilter typeFilter = new QFilter("entitytypeid","=",entityTypeID);
                        QFilter idFilter = new QFilter("id", "!=", templateManage.getPkValue());
                        boolean noExists = QueryServiceHelper.exists(entityTypeID, noFilter.and(typeFilter).and(idFilter).toArray());
                        boolean nameExists = QueryServiceHelper.exists(entityTypeID, nameFilter.and(typeFilter).and(idFilter).toArray());
                        // Both queries run, but at most one message is added: a duplicate number
                        // hides a duplicate name.
                        if (noExists) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“模板编码”不能重复。","BidTemplateManageOp_0","scm-bid-opplugin"));
                        } else if(nameExists){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“模板名称”不能重复。","BidTemplateManageOp_1","scm-bid-opplugin"));
                        }
                    }
                }
            }
        });
    }
}
