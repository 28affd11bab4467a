/*
 * Blocks saving a supplier-elimination bill when it lists no suppliers, or when its bid project
 * still has an unfinished re-bid. onPreparePropertys loads the section, supplier-entry and project
 * fields the validator reads. onAddValidators registers the validator, which checks each bill in
 * turn.
 */
package kd.scm.bid.opplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

public class BidSupplierInvalSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidsection");
        fieldKeys.add("supplierentry");
        fieldKeys.add("bidproject");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new Validator4SupplierInvalSave());
    }

    private static class Validator4SupplierInvalSave extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for(int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i].getDataEntity();
                DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
                // Entries are counted across all sections, so a single supplier in any section is
                // enough to pass this rule.
                int supplierCount = 0;
                for(int j = 0; j < sectionEntry.size(); j++) {
                    DynamicObjectCollection suppilerEntry = sectionEntry.get(j).getDynamicObjectCollection("supplierentry");
                    supplierCount += suppilerEntry.size();
                }
                if (supplierCount == 0) {
                    this.addErrorMessage(dataEntities[i], ResManager.loadKDString("未选择需要淘汰的供应商。", "BidSupplierInvalSaveOp_0", "scm-bid-opplugin"));
                    continue;
                }
                //存在重新回标的情况，保存淘汰供应商时提示存在未完成的重新回标数据。
                DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
                // The app id is the third dot-separated part of the class name. For example,
                // kd.scm.bid.opplugin.bill... splits into kd, scm, bid, giving "bid"; moving the
                // class to another package changes it.
                String appid = this.getClass().getName().split("\\.")[2];
                boolean unfinishedBackBidExists = new ReBackBidUtil(appid).hasUnfinishedBackBid(bidproject.getPkValue());
                // A true result means an unfinished reback exists.
                if(unfinishedBackBidExists){
                	this.addErrorMessage(dataEntities[i], ResManager.loadKDString("存在未完成的重新回标数据，请处理后再进行供应商淘汰。", "BidSupplierInvalSaveOp_1", "scm-bid-opplugin"));
                    continue;
                }
            }
        }
    }
}
