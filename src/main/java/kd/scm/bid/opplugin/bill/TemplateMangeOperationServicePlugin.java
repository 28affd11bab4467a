/*
 * Sets the default message template for each template-management record under operation, inside
 * the operation transaction. Each record is reloaded from bid_templatemanage and passed to the
 * template service. A record whose update throws a KDBizException is reported as an error and
 * taken out of the operation's data entities, so later steps see only the records that succeeded.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.ITemplateMangeService;
import kd.scm.bid.business.basedata.serviceImpl.TemplateMangeServiceImpl;

public class TemplateMangeOperationServicePlugin extends AbstractOperationServicePlugIn {
    protected ITemplateMangeService templateMangeService = new TemplateMangeServiceImpl();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks the framework to load the default field along with the entities.
        e.getFieldKeys().add("default");
    }  
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<DynamicObject> successObjs = new ArrayList<>();
        for (DynamicObject obj : e.getDataEntities()) {
            try {
                // Reloads the full record by primary key rather than using the entity the
                // operation passed in.
                DynamicObject templateManage = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bid_templatemanage");
                templateMangeService.updateDefault(templateManage);//修改默认模版
                successObjs.add(obj);
            } catch (KDBizException exp) {
                this.operationResult.addErrorInfo(buildErrMessage(obj, exp));
            }       
        }
        // Replaces the operation's entity list with the successful ones only; an empty array
        // results if every update failed.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }     
    
    /**
     * Wraps the exception as an Error-level entry for the given record at data and row index 0. It
     * carries the exception's error code and message under a fixed template title.
     */
    private OperateErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(), ResManager.loadKDString("消息模板",
                "TemplateMangeOperationServicePlugin_0","scm-bid-opplugin", new Object[0]), msg, errorLevel);
        return info;
    }

}
