/*
 * Checks announcement bills on the saveproject and submit operations. Each bill must have a bid
 * deadline (signendtime), and that deadline must be later than the current time. A failing bill
 * gets one error message and the check moves on to the next bill.
 */
package kd.scm.bid.opplugin.bill.annonce;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BidProjectAnnonceValidator extends AbstractValidator {
    
    public String appId;
    
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (StringUtils.equals(operateKey, "saveproject") || StringUtils.equals(operateKey, "submit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                Date signendtime = billData.getDate("signendtime");
                if (signendtime == null) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("投标截止时间不能为空！", "BidProjectAnnonceValidator_0", "scm-bid-opplugin", new Object[0]));
                    continue;
                }
                // The comparison is strict, so a deadline exactly equal to the validation moment
                // passes, while one a second earlier fails.
                boolean before = signendtime.before(new Date());
                if (before) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("投标截止时间应大于当前时间！", "BidProjectAnnonceValidator_1", "scm-bid-opplugin", new Object[0]));
                    continue;
                }
            }
        }
    }

}
