/*
 * Runs enable, disable, delete and save on a tree of purchase types. It uses the same pattern as
 * the professional-category plugin, but with fewer checks. The validator refuses enabling an
 * already enabled node, disabling an already disabled node, and deleting a node that is enabled or
 * has children. Save is not validated here. After a save, the purchase-type service updates the
 * parent's leaf status, and enable and disable write their state through the same service.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.bid.business.basedata.IPurTypeService;
import kd.scm.bid.business.basedata.serviceImpl.PurTypeServiceImpl;
import kd.scm.bid.common.enums.Enable;

/**
 * 
 * Description 采购类型操作插件<br>
 * 
 */
public class PurTypeOperationServicePlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Serves both the child lookup in the validator and the post-transaction state updates.
	 */
	private IPurTypeService service = new PurTypeServiceImpl();
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads "enable" and the save follow-up reads "parent", so both must be
		// loaded.
		e.getFieldKeys().add("parent");
		e.getFieldKeys().add("enable");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		e.addValidator(new ValidatorForPurType());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		// Each branch returns after its loop, so only one follow-up runs, and other keys such as
		// delete have none.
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
				// Records without a parent are top-level nodes and skip the leaf-status update.
				DynamicObject parent = dObj.getDynamicObject("parent");
				if (parent != null) {
					service.saveParentIsLeafStatus(parent.getPkValue());
				}
			}
			return;
		}
	}
	
	private class ValidatorForPurType extends AbstractValidator {

		@Override
		public void validate() {
			String key = this.getOperateKey();
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			if (StringUtils.equals("enable", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					// The "enable" value is compared through toString, so a null value throws. Any
					// other non-matching value lets the operation proceed.
					if (Enable.ENABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(
								ResManager.loadKDString("编码为%s的节点使用状态为已启用 ，不允许再次启用。", "PurTypeOperationServicePlugin_8", "scm-bid-opplugin", new Object[0]), de.getBillNo()));
					}
				}
			} else if (StringUtils.equals("disable", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					if (Enable.DISABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(
								ResManager.loadKDString("编码为%s的节点使用状态为已禁用 ，不允许再次禁用。", "PurTypeOperationServicePlugin_9", "scm-bid-opplugin", new Object[0]), de.getBillNo()));
					}
				}
			} else if (StringUtils.equals("delete", key)) {
				for (ExtendedDataEntity de : dataEntities) {
					if (Enable.ENABLE.getVal().equals(de.getValue("enable").toString())) {
						this.addErrorMessage(de, String.format(ResManager.loadKDString("编码为%s的节点启用状态为已启用 ，不允许删除。", "PurTypeOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]),
								de.getBillNo()));
					}
					// This check runs even when the enabled check already failed, so a record can
					// get two messages.
					if(isExistChildNode(de.getBillPkId())){
						this.addErrorMessage(de, String.format(ResManager.loadKDString("节点%s存在下级采购类型，不允许删除！请先删除下级采购类型。", "PurTypeOperationServicePlugin_4", "scm-bid-opplugin", new Object[0]), 
								de.getValue("name")));
					}
				}
			}
		}

		/**
		 * 是否存在下级节点
		 * @param billPkId
		 * @return
		 */
		private boolean isExistChildNode(Object billPkId) {
			// Delegates to the purchase-type service, which decides whether any child node exists.
			return service.checkExistChildren(billPkId);
		}
	}
}
