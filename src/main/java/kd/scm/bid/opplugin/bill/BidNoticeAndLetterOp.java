/*
 * Guards and drives two operations on notice and letter bills. For unaudit, every bill in the
 * batch must be audited (status C) and unissued; for submit-and-audit, the bill's form must have
 * no enabled, published workflow. When submit-and-audit runs, a submit operation is first executed
 * on the same bills inside a new transaction, and its first error is raised as a business
 * exception so the combined operation stops. The validator throws instead of adding messages, so
 * one failing bill aborts the whole batch.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 通知及通知函操作：反审核、提交并审核
 */
public class BidNoticeAndLetterOp extends AbstractOperationServicePlugIn {

    /**
     * Declares the status fields read by the validator, plus the project link, so that they are
     * loaded with the bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("issuestatus");
        fieldKeys.add("bidproject");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new Validator4NoticeAndLetter());
    }

    private class Validator4NoticeAndLetter extends AbstractValidator {
        @Override
        public void validate() {
            String operateKey = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Operations other than unaudit and submitandaudit pass without any check.
            if ("unaudit".equals(operateKey)) {
                //反审核校验
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String billStatus = dataEntity.getString("status");
                    String issueStatus = dataEntity.getString("issuestatus");
                    // Both conditions must hold, e.g. an audited bill that is already issued, or a
                    // bill that is not audited, is rejected.
                    if (!"C".equals(billStatus) || !"UNISSUE".equals(issueStatus)) {
                        throw new KDBizException(ResManager.loadKDString("仅支持对已审核且未发布的数据进行反审核。", "BidNoticeAndLetterOp_0", "scm-bid-opplugin", new Object[0]));
                    }
                }
            } else if ("submitandaudit".equals(operateKey)) {
                //提交并审核校验
                String formId = dataEntities[0].getDataEntity().getDataEntityType().getName();
                boolean workflowProcess = getWorkflowProcess(formId);
                if (workflowProcess) {
                    throw new KDBizException(ResManager.loadKDString("当前单据在工作流中，不允许提交并审核。", "BidNoticeAndLetterOp_1", "scm-bid-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 验证单据是否启用了流程审批
     */
    protected boolean getWorkflowProcess(String formId) {
        // Two lookups: published, non-discarded workflow models bound to the form supply the
        // process keys; then enabled process definitions for the same form with one of those keys
        // decide the result. No model means no workflow, and the second query is skipped.
        QFilter designProFilter = new QFilter("entrabill", "=", formId)
                .and("publish", "=", true).and("discard", "=", false);
        List<String> processNumList = new ArrayList<>(10);

        DynamicObject[] designObjs = BusinessDataServiceHelper.load("wf_model",
                "key,name,description,orgunitid,entrabill,categoryid,"
                        + "version,operation,type,creatorid,modifierid,createdate,"
                        + "parentprocid,modifydate,entrabillid,pngid,deploymentid,"
                        + "bpmnxmlid,graphid,publish,discard,applicationid,businessid",
                designProFilter.toArray());
        if (null == designObjs || designObjs.length <= 0) {
            return false;
        }

        for (DynamicObject designObj : designObjs) {
            processNumList.add(String.valueOf(designObj.get("key")));
        }

        // The enable field is compared with the string value enable, unlike the boolean flags used
        // in the model query.
        QFilter proManagementFilter = new QFilter("entrabill", "=", formId)
                .and("enable", "=", "enable").and("key", "in", processNumList);

        Map<Object, DynamicObject> proMagObjMap = BusinessDataServiceHelper
                .loadFromCache("wf_processdefinition",
                        "key,category,graphname,enable,engineversion,entrabill,"
                                + "entrabillid,orgunitid,publishname,creatorid,"
                                + "createdate,modifierid,modifydate,name,description,"
                                + "categoryname,operation,version,graphicaldefined,"
                                + "type,versiondesc,businessid,pname,entrabillname,"
                                + "startcondition,orgunitname,pdescription,deploymentid,"
                                + "resourceid,parentprocid,modelid,categoryid,versionstate,template,applicationid",
                        proManagementFilter.toArray());
        // True only when at least one matching definition is found.
        return null != proMagObjMap && !proMagObjMap.isEmpty();

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The submit runs in its own new transaction, so its work commits or rolls back apart from
        // the outer operation's transaction.
        if ("submitandaudit".equals(operationKey)) {
            try (TXHandle required = TX.requiresNew()) {
                try {
                    OperationResult result = OperationServiceHelper.executeOperate(
                            "submit", dataEntities[0].getDataEntityType().getName(),
                            dataEntities, OperateOption.create());
                    // A validation error supplies the message first; otherwise the first general
                    // error is used, and only one message is reported.
                    if (!result.isSuccess()) {
                        if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null
                                && result.getValidateResult().getValidateErrors().size() > 0 && result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo() != null
                                && result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().size() > 0) {
                            throw new KDBizException(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
                        } else if (result.getAllErrorInfo() != null && result.getAllErrorInfo().size() > 0) {
                            throw new KDBizException(result.getAllErrorInfo().get(0).getMessage());
                        }
                    }
                } catch (Exception ex) {
                    // 提交失败时回滚事务
                    required.markRollback();
                    // Rethrowing after marking rollback undoes the submit and stops the combined
                    // operation.
                    throw ex;
                }
            }
        }
    }

    /**
     * Left empty: no step runs at the end of the transaction or around its execution.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
