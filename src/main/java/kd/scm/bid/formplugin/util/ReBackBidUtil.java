/*
 * Queries rebid state for one app, building every entity name by putting the app id in front.
 * getCommonFilters and getFiltesByBillName build a mutable filter list that hasBillInProcess
 * accepts, and getBillName gives the full entity name that hasBillInProcess expects.
 */
package kd.scm.bid.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 重新回标工具（按应用：bid、rebm）
 */
public class ReBackBidUtil {

    /**
     * App prefix such as "bid" or "rebm", fixed for the instance.
     */
    private final String appId;

    public ReBackBidUtil(String appId) {
        this.appId = appId;
    }

    /**
     * 立项是否有未完成（未审核且未作废）的重新回标单
     */
    public boolean hasUnfinishedBackBid(Object bidProjectId) {
        // Drafts and submitted bills both count as open; only audited or invalid bills do not.
        return QueryServiceHelper.exists(appId + "_rebackbid", new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
                new QFilter("billstatus", "not in", new String[] { BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALID.getVal(),
                        BillStatusEnum.INVALIDXX.getVal() }) });
    }

    /**
     * 按立项过滤
     */
    public List<QFilter> getCommonFilters(Object bidProjectId) {
        // A new mutable list on each call, so callers can append more filters.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bidproject", "=", bidProjectId));
        return filters;
    }

    /**
     * 给定单据（表单名去掉应用前缀，如"_bidpublish"）加上只取未作废单据的过滤
     */
    public List<QFilter> getFiltesByBillName(List<QFilter> filters, String billName) {
        // Adds to the list it was given and returns that same list, so the caller's list changes
        // in place.
        filters.add(new QFilter("billstatus", "not in", new String[] { BillStatusEnum.INVALID.getVal(),
                BillStatusEnum.INVALIDXX.getVal() }));
        return filters;
    }

    /**
     * 应用下的表单名，如"_bidpublish"为"bid_bidpublish"
     */
    public String getBillName(String billName) {
        return appId + billName;
    }

    /**
     * 符合过滤的单据中是否有处于流程中的：已提交、审核中，或在工作流中
     */
    public boolean hasBillInProcess(String billName, List<QFilter> filters) {
        // The name must already carry the app prefix, such as "bid_bidpublish"; the loop stops at
        // the first match, and an empty result gives false.
        for (DynamicObject bill : QueryServiceHelper.query(billName, "id,billstatus", filters.toArray(new QFilter[0]))) {
            String billStatus = bill.getString("billstatus");
            // Status checks run first, so the workflow lookup is skipped for bills already known
            // to be submitted or auditing.
            if (BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDITING.getVal().equals(billStatus)
                    || WorkflowServiceHelper.inProcess(bill.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 立项该开标类型（TECHNICAL、BUSSINESS、MULTI）是否有未完成（未审核且未作废）的重新回标单
     */
    public boolean hasUnfinishedBackBid(Object bidProjectId, String openType) {
        return QueryServiceHelper.exists(appId + "_rebackbid", new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
                new QFilter("type", "=", openType), new QFilter("billstatus", "not in", new String[] { BillStatusEnum.AUDITED.getVal(),
                        BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }
}
