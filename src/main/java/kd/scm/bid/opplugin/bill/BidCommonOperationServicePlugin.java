/*
 * Operation plugin that acts only on the auditing key: it reloads each bill by primary key from
 * the entity this operation runs on, sets the status to AUDITING and saves it; every other key
 * passes through untouched.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 操作插件
 *
 */
public class BidCommonOperationServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void initialize(InitOperationArgs initoperationargs){
        super.initialize(initoperationargs);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        String key =  args.getOperationKey();
        DynamicObject[] datas = args.getDataEntities();
        if("auditing".equals(key)) {
            for (int i = 0; i < datas.length; i++) {
                DynamicObject dataEntity = datas[i];
                Object id = dataEntity.getPkValue();
                // Saving the reloaded copy changes only the status in storage, and this step does
                // not save the in-operation entity or any fields edited on it.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, getFormId());
                bill.set("billstatus", BillStatusEnum.AUDITING.getVal());
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }

    /**
     * Returns the bound entity's name, so the reload uses whichever bill type the plugin is
     * attached to.
     */
    private String getFormId() {
        return billEntityType.getName();
    }
}
