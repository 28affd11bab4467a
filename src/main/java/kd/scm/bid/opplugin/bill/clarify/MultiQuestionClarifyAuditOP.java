/*
 * Stamps the current user and the current time as auditor and audit date on every bill in an audit
 * operation, after asking the framework to load those two fields.
 */
package kd.scm.bid.opplugin.bill.clarify;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MultiQuestionClarifyAuditOP extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Without these keys the two fields would not be loaded onto the entities, and the set
		// calls below would have no property to write to.
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("audit".equals(key)) {
			long currUserId = RequestContext.get().getCurrUserId();
			// 审核人取当前用户
			DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(currUserId,
					"bos_user");
			for (DynamicObject data : datas) {
				data.set("auditor", bos_user);
				data.set("auditdate", new Date());
			}
		}
	}
}
