/*
 * Answers bid center questions about a bid project. It finds the member entry that lets a user
 * handle a business, tells whether the project includes a step, and loads the evaluation bill of a
 * given type that is not voided. Each call reads the project or evaluation from the database and
 * keeps no state.
 */
package kd.scm.bid.business.bidcenter.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidCenterServiceImpl implements IBidCenterService {

    private final String projectKey = FormTypeConstants.getFormConstant("project", getClass());

    @Override
    public DynamicObject getPermissionMember(String userId, Long bidProjectId, String respBusinessNo) {
        // Only the member entries are loaded, since nothing else on the project is read.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, projectKey, "memberentity");
        for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
            DynamicObject user = member.getDynamicObject("user");
            // Entries without a user, or with a user whose id differs when compared as text, are
            // skipped.
            if (user == null || !String.valueOf(user.getPkValue()).equals(userId)) {
                continue;
            }
            String respBusiness = member.getString("respbusiness");
            // A director qualifies for any business; otherwise respbusiness is split on commas and
            // must hold the code exactly, so "01,03" matches "03" but not "0". The first
            // qualifying entry wins.
            if (member.getBoolean("isdirector")
                    || (respBusiness != null && Arrays.asList(respBusiness.split(",")).contains(respBusinessNo))) {
                return member;
            }
        }
        return null;
    }

    @Override
    public boolean checkContainStep(Long bidProjectId, BidStepEnum step) {
        // The project's flag field is named after the enum constant in lower case, e.g. a constant
        // BIDBUSTALK reads the field "bidbustalk".
        String stepFlag = step.name().toLowerCase();
        return BusinessDataServiceHelper.loadSingle(bidProjectId, projectKey, stepFlag).getBoolean(stepFlag);
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Long bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, BidOpenTypeEnum.TECHNICAL.getValue(), selectFields);
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Long bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, BidOpenTypeEnum.BUSSINESS.getValue(), selectFields);
    }

    private DynamicObject getEvalData(Long bidProjectId, String evalType, String selectFields) {
        // Both invalid statuses are excluded, and only the evaluation type from BidOpenTypeEnum is
        // matched; selectFields picks the loaded fields.
        return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidevaluation", getClass()),
                selectFields, new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
                        new QFilter("evaltype", "=", evalType), new QFilter("billstatus", "not in",
                                new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }
}
