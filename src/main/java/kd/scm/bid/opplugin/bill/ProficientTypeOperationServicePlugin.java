/*
 * Runs enable, disable, delete and save on a tree of professional categories. Validators check
 * each record before the operation, and the category and expert services apply follow-up updates
 * inside the transaction. Enable and disable each refuse a record already in the target state.
 * Delete refuses enabled nodes, nodes with children, and nodes referenced by an expert-library
 * major entry. Save refuses adding a child under a referenced parent, a name repeated among
 * siblings, and a number used by another record. After a save, the parent's leaf status is updated
 * and the experts' major-type names are refreshed for each saved category.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.IProficientTypeService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.ProficientTypeServiceImpl;
import kd.scm.bid.common.enums.Enable;

/**
 * 专业分类操作插件<br>
 */
public class ProficientTypeOperationServicePlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Category tree service, used both by the validator lookups and by the post-transaction
	 * updates.
	 */
	private IProficientTypeService service = new ProficientTypeServiceImpl();

	/**
	 * Used only after save, to refresh the major-type names stored on experts.
	 */
	private IProficientService proficientService = new ProficientServiceImpl();
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// "parent.name" is loaded because the save validator prints the parent's name when that
		// parent is already referenced.
		e.getFieldKeys().add("parent");
		e.getFieldKeys().add("parent.name");
		e.getFieldKeys().add("enable");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		// 参数：将此参数用于引用参数值，忽略某些实体对从属启用禁用的校验，多个实体用，分割
		this.getOption().setVariableValue("ignorerefentityids","bid_proficient_f7,bid_proficient,rebm_proficient_f7,rebm_proficient");

		e.addValidator(new Validator4ProficientType());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		// Each branch returns after its loop, so exactly one follow-up runs per operation key, and
		// unlisted keys do nothing.
		if ("enable".equals(key)) {
			for (DynamicObject dObj : datas) {
				service.saveEnable(dObj.getPkValue());
			}
			return;
		}
		
		if ("disable".equals(key)) {
			for (DynamicObject dObj : datas) {
				service.saveDisable(dObj.getPkValue());
			}
			return;
		}
		
		if ("save".equals(key)) {
			for (DynamicObject dObj : datas) {
				// Root categories have no parent, so only records with a parent trigger the
				// leaf-status update.
				DynamicObject parent = dObj.getDynamicObject("parent");
				if (parent != null) {
					service.saveParentIsLeafStatus(parent.getPkValue());
				}
				
				// Runs for every saved category, root or child, using the record's own id.
				proficientService.updateProficientMajorTypeNames(dObj.getLong("id"));
			}
			return;
		}
	}
	
	private class Validator4ProficientType extends AbstractValidator {

		@Override
		public void validate() {
			String key = this.getOperateKey();
			ExtendedDataEntity[] dataEntities = this.getDataEntities();

			if (StringUtils.equals("enable", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					// The "enable" value is compared through toString, so a record with a null
					// "enable" value throws instead of getting a message.
					if (Enable.ENABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(
								ResManager.loadKDString("编码为%s的节点启用状态为已启用 ，不允许再次启用。", "ProficientTypeOperationServicePlugin_14", "scm-bid-opplugin", new Object[0]), de.getBillNo()));
					}
				}
			} else if (StringUtils.equals("disable", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					if (Enable.DISABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(
								ResManager.loadKDString("编码为%s的节点启用状态为已禁用 ，不允许再次禁用。", "ProficientTypeOperationServicePlugin_15", "scm-bid-opplugin", new Object[0]), de.getBillNo()));
					}
				}
			} else if (StringUtils.equals("delete", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					if (Enable.ENABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(
								ResManager.loadKDString("编码为%s的节点启用状态为已启用 ，不允许删除。", "ProficientTypeOperationServicePlugin_16", "scm-bid-opplugin", new Object[0]), de.getBillNo()));
					}
					// The delete checks are independent, so one record can collect up to three
					// messages: enabled, has children, and referenced.
					if (isExistChildNode(de.getBillPkId())) {
						this.addErrorMessage(de, String.format(ResManager.loadKDString(
								"节点%s存在下级专业分类，不允许删除！请先删除下级“专业分类”。",
								"ProficientTypeOperationServicePlugin_17", "scm-bid-opplugin", new Object[0]), de.getValue("name")));
					}
					//校验若评标专家库有该专业分类数据，则不允许删除
					QFilter filter=new QFilter("basedata", "=", de.getBillPkId());
					// An empty field list is passed because only existence matters here. Any
					// bid_profmajorentry row whose "basedata" equals this category's id blocks the
					// delete.
					DynamicObject profMajorEntry = BusinessDataServiceHelper.loadSingle("bid_profmajorentry","",new QFilter[] {filter});
					if (profMajorEntry!=null) {
						this.addErrorMessage(de, ResManager
								.loadKDString(
										"存在引用不能被删除：[评标专家库]的字段“专业分类”引用了此资料数据。",
										"ProficientTypeOperationServicePlugin_18", "scm-bid-opplugin", new Object[0]));
					}
				}
			} else if (StringUtils.equals("save", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					DynamicObject parent = (DynamicObject) de.getValue("parent");
					Long parentId = null;
					if (parent != null) {
						Object pid = parent.getPkValue();
						// A parent already referenced elsewhere cannot receive new children. The
						// message names that parent.
						boolean isRefrenced = service.checkRefrenced(pid);
						if (isRefrenced) {
							this.addErrorMessage(de, String.format(
									ResManager
											.loadKDString("节点%s已被引用，无法新增下级节点。",
													"ProficientTypeOperationServicePlugin_19", "scm-bid-opplugin",
													new Object[0]),
									parent.getString("name")));
						}

						parentId = parent.getLong("id");
					} else {
						// Root nodes use parent id 0, so their names are compared only with other
						// top-level categories.
						parentId = 0L;
					}

					ILocaleString nameLocale = (ILocaleString) de.getValue("name");

					Long id = (Long) de.getValue("id");
					
					// A true result means a sibling already has this name, which raises a fatal
					// error.
					if (service.checkSameNameLevel(nameLocale.getLocaleValue(), parentId, id, entityKey)) {
						this.addFatalErrorMessage(de, String.format(
								ResManager.loadKDString("组合字段唯一性校验：“专业分类名称”字段值“%s”重复。",
										"ProficientTypeOperationServicePlugin_20", "scm-bid-opplugin", new Object[0]),
								nameLocale.getLocaleValue()));
					}
					// This is the localized display label of the "number" field, used to name the
					// field in the message.
					ILocaleString numberName = de.getDataEntity().getDataEntityType()
							.getProperties().get("number").getDisplayName();
					String number = de.getBillNo();
					String billName = entityKey;
					// 基础单据的单据编码验证唯一性
					if (validateNumberUnique(number, billName, id)) {
						this.addFatalErrorMessage(de, String.format(
								ResManager.loadKDString("“%1$s”字段值“%2$s”已存在，请修改。",
										"ProficientTypeOperationServicePlugin_21", "scm-bid-opplugin", new Object[0]),
								numberName.getLocaleValue(), number));
					}
				}
			}
		}

		/**
		 * 唯一性校验
		 * 
		 * @param number
		 * @param billName
		 * @param id
		 * @return true-存在;false-不存在
		 */
		protected boolean validateNumberUnique(String number, String billName, Long id) {
			// For number A01 and id 5, the query asks whether any record of this entity has number
			// A01 and an id other than 5. This excludes the record itself when it is being
			// re-saved.
			QFilter qFilter = new QFilter("number", "=", number);
			qFilter.and(new QFilter("id", "!=", id));
			return QueryServiceHelper.exists(billName, qFilter.toArray());
		}

		/**
		 * 是否存在下级节点
		 * 
		 * @param billPkId
		 * @return
		 */
		private boolean isExistChildNode(Object billPkId) {
			// Delegates the child lookup to the category service.
			return service.checkExistChildren(billPkId);
		}
	}
}
