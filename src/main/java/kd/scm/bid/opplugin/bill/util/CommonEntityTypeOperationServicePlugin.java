/*
 * Before a save or submit transaction starts, writes the data entity type name into the
 * entitytypeid field of each bill whose type has that property. The name is taken from the first
 * bill and applied to all bills in the batch.
 */
package kd.scm.bid.opplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 保存类型字段设置
 *
 */
public class CommonEntityTypeOperationServicePlugin extends AbstractOperationServicePlugIn{
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("save".equals(key)||("submit".equals(key))) {
			// A null or empty batch has no first element to read the type from, so it returns
			// early.
			if(datas==null||datas.length==0) {
				return;
			}
			String formId = datas[0].getDataEntityType().getName();
			for(DynamicObject obj: datas) {
				if(obj.getDataEntityType().getProperties().containsKey("entitytypeid")) {
					obj.set("entitytypeid", formId);
				}
			}
		}
	}
}
