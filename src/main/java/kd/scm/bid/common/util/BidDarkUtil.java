/*
 * Reads dark-bid data for a bid-open bill: whether the bill hides supplier names during evaluation
 * for a given open type, and which hidden names to show instead. Both queries use entity names
 * prefixed with the caller's app id.
 */
package kd.scm.bid.common.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暗标工具：开标单（isdark）的暗标评标，暗标记录（&lt;应用&gt;_biddark：bidopen、sectionname、supplier、darkname）
 */
public class BidDarkUtil {

    /**
     * 给定开标类型的开标单是否按暗标评标
     */
    public static boolean isDarkEvaluation(String appId, Object bidOpenId, String openType) {
        // True only when the bill with this id also has the given opentype and has isdark set. A
        // bill of another open type gives false.
        return QueryServiceHelper.exists(appId + "_bidopen", new QFilter[] { new QFilter("id", "=", bidOpenId),
                new QFilter("opentype", "=", openType), new QFilter("isdark", "=", true) });
    }

    /**
     * 开标单的暗标名称：标段名称、供应商id 到暗标名称
     */
    public static Table<String, Object, String> getEvaluationDark(String appId, Object bidOpenId) {
        Table<String, Object, String> darkTable = HashBasedTable.create();
        DynamicObjectCollection darks = QueryServiceHelper.query(appId + "_biddark", "sectionname,supplier,darkname",
                new QFilter[] { new QFilter("bidopen", "=", bidOpenId) });
        for (DynamicObject dark : darks) {
            // Keyed by section name, then by supplier id as a Long. A second row for the same pair
            // overwrites the first, and no rows gives an empty table.
            darkTable.put(dark.getString("sectionname"), dark.getLong("supplier"), dark.getString("darkname"));
        }
        return darkTable;
    }
}
