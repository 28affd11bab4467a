/*
 * Blocks deletion of evaluation report templates that a bid evaluation record still references.
 * Before the delete operation's transaction runs, each selected template's primary key is looked
 * up in the bid evaluation entity's bidevalrpttmpl field. The first match cancels the operation
 * and throws a business error naming that template.
 */
package kd.scm.bid.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * Module :采购云-招投标管理-服务端插件
 * <p>
 * <p>评标单模板删除标准插件</p>
 */

public class BidEvalRptTmplDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the delete operation is checked; other operation keys bound to this plugin pass
        // through untouched.
        if (StringUtils.equals(operationKey, "delete")) {
            for (DynamicObject dataEntitie : dataEntities) {
                // The bid evaluation entity name is resolved through the form constant lookup for
                // this plugin class, so the query targets whatever entity that mapping returns.
                String bidEval = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                String name = ((OrmLocaleValue) dataEntitie.getLocaleString("name")).getLocaleValue();
                QFilter qFilter = new QFilter("bidevalrpttmpl", "=", dataEntitie.getPkValue());
                if (QueryServiceHelper.exists(bidEval, qFilter.toArray())) {
                    String msg = String.format(ResManager.loadKDString("单据:%s已被评标单引用，"
                                    + "不可删除！", "BidEvalRptTmplDeleteOpPlugin_0", "scm-bid-opplugin",
                            new Object[0]),
                            name);
                    // Cancelling and then throwing stops the whole batch at the first referenced
                    // template, so templates later in the selection are neither checked nor
                    // deleted.
                    e.setCancel(true);
                    throw new KDBizException(msg);
                }
            }
        }
    }
}
