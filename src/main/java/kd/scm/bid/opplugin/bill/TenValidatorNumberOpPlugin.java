/*
 * Rejects save or submit of a bill when another bill of the same entity type, under the same bid
 * project, already uses its number. The id != filter excludes the bill being checked from the
 * lookup.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TenValidatorNumberOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the two fields the validator filters on, so they are available during validation.
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WinNoticeNumberValidator());
    }

    private static class WinNoticeNumberValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.dataEntities;
            String key = this.getOperateKey();

            // Other operation keys pass without any check.
            if ("save".equals(key) || "submit".equals(key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject billData = dataEntity.getDataEntity();
                    String number = billData.getString("number");
                    // Assumes a bid project is set; its primary key is unboxed from Long to feed
                    // the query filter.
                    long bidproject = (Long) billData.getDynamicObject("bidproject").getPkValue();
                    boolean exists = QueryServiceHelper.exists(billData.getDataEntityType().getName(),
                            new QFilter[] { new QFilter("bidproject", "=", bidproject), new QFilter("number", "=", number), new QFilter("id", "!=", (Long) billData.getPkValue()) });
                    if (exists) {
                        // The error names the duplicate number; only the failing bill is flagged,
                        // and the others in the batch are still checked.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前招标立项已存在编号为%s的中标通知书。",
                        		"TenValidatorNumberOpPlugin_0","scm-bid-opplugin", new Object[0]), number));
                        continue;
                    }
                }
            }
        }

    }
}
