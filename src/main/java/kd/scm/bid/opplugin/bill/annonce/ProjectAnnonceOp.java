/*
 * Operation plugin for announcement bills that registers the deadline validator and, inside the
 * operation transaction, records who did the action and when. Submit sets the submitter and submit
 * time, audit sets the auditor and audit date, and release sets the publisher and publish date,
 * each to the current user and the current time.
 */
package kd.scm.bid.opplugin.bill.annonce;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ProjectAnnonceOp extends AbstractOperationServicePlugIn{
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the fields that the validator reads and the stamp methods set, so they are loaded
		// with the bills for this operation.
		List<String> keys = e.getFieldKeys();
		keys.add("entitytypeid");
		keys.add("submittor");
		keys.add("submittime");
		keys.add("auditor");
		keys.add("auditdate");
		keys.add("publisher");
		keys.add("publishdate");
		keys.add("signendtime");
		keys.add("billno");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		BidProjectAnnonceValidator validator = new BidProjectAnnonceValidator();
		e.addValidator(validator);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Operation keys are compared exactly, so at most one of these three branches runs, and
		// any other operation leaves the bills untouched.
		if("submit".equals(operationKey)) {
			Arrays.stream(e.getDataEntities()).forEach(model -> beginSubmitTransaction(e, model));
		}
		if("audit".equals(operationKey)) {
			Arrays.stream(e.getDataEntities()).forEach(model -> beginAuditTransaction(e, model));
		}
		if("release".equals(operationKey)) {
			Arrays.stream(e.getDataEntities()).forEach(model -> beginReleaseTransaction(e, model));
		}
	}
	
	/**
	 * Runs before the transaction commits, so the stamped values are saved together with the bill.
	 */
	public void beginSubmitTransaction(BeginOperationTransactionArgs args, DynamicObject model) {
		model.set("submittor", RequestContext.get().getCurrUserId());
		model.set("submittime", new Date());
	}
	
	public void beginAuditTransaction(BeginOperationTransactionArgs args, DynamicObject model) {
		model.set("auditor", RequestContext.get().getCurrUserId());
		model.set("auditdate", new Date());
	}
	
	public void beginReleaseTransaction(BeginOperationTransactionArgs args, DynamicObject model) {
		model.set("publisher", RequestContext.get().getCurrUserId());
		model.set("publishdate", new Date());
	}
}
