/*
 * Runs the save, submit, delete, unaudit, audit and unaudit steps for expert registration records:
 * it loads the fields the checks read, validates each record before the operation, and rewrites
 * the usage status inside the transaction afterwards. Save and submit reject a telephone plus name
 * pair that the expert service reports as not unique within the record's business unit. Delete is
 * refused when the service reports that another bill references the expert. Unaudit is refused
 * while "userdstatus" is "Enable". Audit writes that same "Enable" value into "userdstatus", and
 * unaudit clears it.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 
 *
 * Description 专家注册操作插件
 * 
 */
public class ProficientOperateServicePlugIn extends AbstractOperationServicePlugIn {
	
	/**
	 * Shared by every validator branch for the uniqueness and reference lookups.
	 */
	protected IProficientService proficientService = new ProficientServiceImpl();
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is attached here, so its checks run against the records before the
		// operation executes.
		e.addValidator(new Validator4Proficient());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e); 
		// The validator only sees fields listed here. "org.id" is needed because the org object's
		// id is read, and "userdstatus" is needed because the unaudit branch reads it.
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("telephone");
		e.getFieldKeys().add("org.id");
		e.getFieldKeys().add("userdstatus");
	}
	
	/**
	 * 专家注册的单据的校验
	 *
	 */
	private class Validator4Proficient extends AbstractValidator {

		@Override
		public void validate() {
			// StringUtils.equals accepts a null key. Operation keys other than the four handled
			// below pass without any check.
			String key = this.getOperateKey();
			if (StringUtils.equals("save", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					ILocaleString name = (ILocaleString) dataEntity.getValue("name");//姓名
					String number = (String) dataEntity.getValue("billno");
					String telephone = (String) dataEntity.getValue("telephone");
					// The record's own id goes to the uniqueness check together with name,
					// telephone and org.
					Long id = (Long) dataEntity.getValue("id");
					
					CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("bid_proficient", dataEntity.getDataEntity(),
							String.valueOf(RequestContext.get().getOrgId()));
					boolean isNonBreak = false;
					if (codeRuleInfo != null) {
						isNonBreak = codeRuleInfo.getIsNonBreak();
					}
					// 业务单元
					DynamicObject org = (DynamicObject) dataEntity.getValue("org");
					// The org is dereferenced without a null check, so a record with no business
					// unit throws here instead of getting a message.
					Long orgId = org.getLong("id");
					// The name is compared in the current locale only. For telephone 123 and name
					// Li, the message shows "123+Li", filling %1$s with the telephone and %2$s
					// with the name.
					boolean isUnique = proficientService.checkUniqueNameAndTelephone(entityKey, id, name.getLocaleValue(), telephone, orgId);
					if (!isUnique) {
						this.addFatalErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("“手机号”+“专家姓名”唯一性校验：“手机号+专家姓名”字段值“%1$s+%2$s”重复。",
										"ProficientOperateServicePlugIn_4", "scm-bid-opplugin", new Object[0]),
								telephone, name.getLocaleValue()));
					}
				}
			}else if(StringUtils.equals("delete", key)){
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					Long proficientId = (Long) dataEntity.getValue("id");
					boolean isRefByBill = proficientService.checkRefByBill(proficientId);
					if(isRefByBill){
						// A plain error is used here, while save and submit raise fatal errors for
						// duplicates.
						this.addErrorMessage(dataEntity, ResManager.loadKDString("数据已经被其他单据引用，不能删除。", "ProficientOperateServicePlugIn_5", "scm-bid-opplugin", new Object[0]));
					}
				}
			}else if (StringUtils.equals("submit", key)) { //提交
				// The same uniqueness check as save runs again, so a duplicate that appeared after
				// saving is still stopped at submit.
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					ILocaleString name = (ILocaleString) dataEntity.getValue("name");
					String telephone = (String) dataEntity.getValue("telephone");
					Long id = (Long) dataEntity.getValue("id");
					// 业务单元
					DynamicObject org = (DynamicObject) dataEntity.getValue("org");
					Long orgId = org.getLong("id");
					boolean isUnique = proficientService.checkUniqueNameAndTelephone(entityKey, id, name.getLocaleValue(), telephone, orgId);					
					if (!isUnique) {
						this.addFatalErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("“手机号”+“专家姓名”唯一性校验：“手机号+专家姓名”字段值“%1$s+%2$s”重复。",
										"ProficientOperateServicePlugIn_4", "scm-bid-opplugin", new Object[0]),
								telephone, name.getLocaleValue()));
					}
				}
			}else if (StringUtils.equals("unaudit", key)) { //反审核
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					String userdstatus = (String) dataEntity.getValue("userdstatus");
					// The literal "Enable" must match the value the audit step writes into
					// "userdstatus".
					if (StringUtils.equals("Enable", userdstatus)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("数据已启用，不允许反审核。", "ProficientOperateServicePlugIn_6", "scm-bid-opplugin", new Object[0]));
					}
				}
			}
			
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// This runs before the operation's transaction ends, so the status write is kept or rolled
		// back together with the audit or unaudit.
		final String operationKey = e.getOperationKey();
		if (StringUtils.equals("audit", operationKey)) {
			for (DynamicObject objectInfo : e.getDataEntities()) {
				// Each record is reloaded by primary key and saved on its own, so N records mean N
				// loads and N saves.
				DynamicObject info = BusinessDataServiceHelper.loadSingle(objectInfo.getPkValue(),
						FormTypeConstants.getFormConstant("proficient", this.getClass()));
				info.set("userdstatus", "Enable");
				SaveServiceHelper.save(new DynamicObject[] { info });
			}
		}else if (StringUtils.equals("unaudit", operationKey)) {
			for (DynamicObject objectInfo : e.getDataEntities()) {
				DynamicObject info = BusinessDataServiceHelper.loadSingle(objectInfo.getPkValue(),
						FormTypeConstants.getFormConstant("proficient", this.getClass()));
				// Setting null clears the status, so the unaudit validator no longer sees "Enable"
				// on this record.
				info.set("userdstatus", null);
				SaveServiceHelper.save(new DynamicObject[] { info });
			}
		}
	}
}
