/*
 * Answers two re-invitation questions: whether a supplier invitation was itself created by
 * re-inviting, and whether one still has an unfinished re-invitation pointing at it.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 入围邀请工具。重新邀请（增补入围）的入围邀请单在 sourcebillid 上记着它所重新邀请的入围邀请单。
 */
public class SupplierInvitationUtil {

    /**
     * 入围邀请单是否为重新邀请生成的：有来源入围邀请单（sourcebillid 非空、非0）
     */
    public static boolean isAgainSupplierInvitation(DynamicObject supplierInvitation) {
        String sourceBillId = supplierInvitation.getString("sourcebillid");
        // A blank value and "0" both mean no source bill, so "0" returns false while "12" returns
        // true.
        return StringUtils.isNotBlank(sourceBillId) && !"0".equals(sourceBillId);
    }

    /**
     * 入围邀请单是否有修订中的增补入围单：以它为来源、尚未审核也未作废的入围邀请单
     */
    public static boolean existAgainSupplierInvitation(String supplierInvitationId) {
        // Any bill with this source id counts unless it is audited or in either invalid status.
        return QueryServiceHelper.exists(FormTypeConstants.getFormConstant("supplierinvitation", SupplierInvitationUtil.class),
                new QFilter[] { new QFilter("sourcebillid", "=", supplierInvitationId), new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }
}
