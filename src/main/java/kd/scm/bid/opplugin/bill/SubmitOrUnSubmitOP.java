/*
 * Sets or clears the submitter and auditor fields on bills during submit, unsubmit and unaudit,
 * inside the operation transaction.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SubmitOrUnSubmitOP extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are requested so they are loaded and can be written back.
		e.getFieldKeys().add("submittor");
		e.getFieldKeys().add("submittime");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();

		// Every bill gets the current user and server time as submitter.
		if ("submit".equals(key)) {
			// 获取当前用户
			long currUserId = RequestContext.get().getCurrUserId();
			// The user is loaded once and shared by every bill; each bill gets its own Date, so
			// times can differ slightly.
			DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
			for (DynamicObject data : datas) {
				data.set("submittor", bos_user);
				data.set("submittime", new Date());
			}
		}
		if ("unsubmit".equals(key)) {
			for (DynamicObject data : datas) {
				// 0 clears the user reference and "" clears the time.
				data.set("submittor", 0);
				data.set("submittime", "");
			}
		}
		// Unaudit clears both the submitter and the auditor fields. Unsubmit clears only the
		// submitter fields.
		if ("unaudit".equals(key)) {
			for (DynamicObject data : datas) {
				data.set("submittor", 0);
				data.set("submittime", "");
				data.set("auditor", 0);
				data.set("auditdate", "");
			}
		}
	}
}
