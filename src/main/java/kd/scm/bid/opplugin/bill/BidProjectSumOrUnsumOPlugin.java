/*
 * Guards and carries out the unaudit of records tied to a bid project. For unaudit only, the
 * validator reloads the bid project and picks the application prefix from its entitytypeid. It
 * rejects the record if that application's refund_pay table holds a row for the project with
 * costtype 02. The transaction step then resets submitter, submit time, auditor and audit date on
 * each unaudited record.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* @description 反审核操作插件：存在退费记录时不允许反审核，反审核后清空提交及审核信息
*/
public class BidProjectSumOrUnsumOPlugin extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The four submit and audit fields are written in beginOperationTransaction and bidproject
        // is read by the validator, so all must be loaded with the data entities.
        e.getFieldKeys().add("submittor");
        e.getFieldKeys().add("submittime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("entitytypeid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = getDataEntities();
                String operateKey = getOperateKey();
                // Any other operation key returns at once, so this validator only checks unaudit.
                if (!StringUtils.equals("unaudit", operateKey)) {
                    return;
                }
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    DynamicObject bidproject = entity.getDynamicObject("bidproject");
                    // Reloaded from bid_project by primary key so entitytypeid can be read;
                    // bidproject must be set on every record, or getPkValue is called on null.
                    bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "bid_project");
                    String entitytypeid = bidproject.getString("entitytypeid");
                    String appId = "bid";
                    // Example: an entitytypeid starting with rebm queries rebm_refund_pay; any
                    // other value queries bid_refund_pay.
                    if (entitytypeid.startsWith("rebm")) {
                        appId = "rebm";
                    }
                    QFilter bidqFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
                    QFilter costtypeFilter = new QFilterUtil.Filter("costtype", "=", "02");
                    // Both filters must hold, the same project and costtype 02; exists only tests
                    // for a matching row without loading it.
                    boolean exists = QueryServiceHelper.exists(appId + "_refund_pay", new QFilter[] { bidqFilter,
                            costtypeFilter });
                    if (exists) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("存在退费记录不允许反审核。", "BidProjectSumOrUnsumOPlugin_0",
                                "scm-bid-opplugin", new Object[0]));
                    }

                }
            }

        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        if ("unaudit".equals(key)) {
            for (DynamicObject data : datas) {
                // Zero clears the user references and empty strings clear the dates, so an
                // unaudited record carries no submit or audit info; other operation keys leave the
                // data unchanged.
                data.set("submittor", 0);
                data.set("submittime", "");
                data.set("auditor", 0);
                data.set("auditdate", "");
            }
        }

    }
}
