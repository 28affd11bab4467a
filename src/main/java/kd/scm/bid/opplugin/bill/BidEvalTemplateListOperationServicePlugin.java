/*
 * Delete validator for bid evaluation templates. For the delete key it checks each selected
 * template for any bid_bidopen record that refers to it through bidevaltemplate. If one is found,
 * that template fails with a reference message. Other keys are not checked.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BidEvalTemplateListOperationServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new Validator4BidEvalTemplateDelete());
    }

    private static class Validator4BidEvalTemplateDelete extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            if (StringUtils.equals("delete", key)) {
                for (ExtendedDataEntity de : dataEntities) {
                    // Each template is matched by its bill primary key, and fetching just the id
                    // of one matching row is enough to show a reference exists.
                    QFilter filter = new QFilter("bidevaltemplate", "=", de.getBillPkId());
                    // Only the fixed bid_bidopen entity is queried, so bid-opening records under
                    // other app prefixes are not considered.
                    DynamicObject bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id", new QFilter[]{filter});
                    if (bidOpen != null) {
                        this.addErrorMessage(de,
                                ResManager.loadKDString("存在引用不能被删除：[开标]中字段[评标模板]引用了此资料数据。", "BidEvalTemplateListOperationServicePlugin_1", "scm-bid-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
