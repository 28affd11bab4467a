/*
 * Reads a bid project's comma-separated currentstep field and returns its step names as a map, as
 * BidStepEnum values, or as an array without the Clarificaiton step. stepEnumHashMap is a shared
 * lookup from step name to enum, filled once when the class loads. Names not in it are dropped by
 * the enum variants.
 */
package kd.scm.bid.opplugin.bill.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.sdk.annotation.SdkDeprecated;

public class BidProjectQueryUtil {
    /**
     * Keys are spelled exactly like the enum constants, including "Clarificaiton", because they
     * are matched against the text stored in currentstep. The ten entries fit the initial capacity
     * of ten.
     */
    protected final static HashMap<String, BidStepEnum> stepEnumHashMap =
            new HashMap<String, BidStepEnum>(10);

    static {
        stepEnumHashMap.put("BidProject", BidStepEnum.BidProject);
        stepEnumHashMap.put("Clarificaiton", BidStepEnum.Clarificaiton);
        stepEnumHashMap.put("SupplierInvitation", BidStepEnum.SupplierInvitation);
        stepEnumHashMap.put("BidDocument", BidStepEnum.BidDocument);
        stepEnumHashMap.put("BidPublish", BidStepEnum.BidPublish);
        stepEnumHashMap.put("BidAnswerQuestion", BidStepEnum.BidAnswerQuestion);
        stepEnumHashMap.put("BidOpen", BidStepEnum.BidOpen);
        stepEnumHashMap.put("BidEvaluation", BidStepEnum.BidEvaluation);
        stepEnumHashMap.put("BidBustalk", BidStepEnum.BidBustalk);
        stepEnumHashMap.put("BidDecision", BidStepEnum.BidDecision);
    }

    /**
     * <pre>
     * 功能描述：查询招标项目字段中的任务步骤
     * </pre>
     */
    @SdkDeprecated
    public static HashMap<String, String> queryStep(Object bidProjectId) {
        // Maps each step name to itself, e.g. "BidOpen,BidEvaluation" gives {BidOpen=BidOpen,
        // BidEvaluation=BidEvaluation}. Repeated names collapse into one key, and a missing
        // project or null field gives an empty map.
        HashMap<String, String> result = new HashMap<>();
        DynamicObject mainObj =
                BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "id,currentstep");
        if (null != mainObj) {
            String stepStrs = mainObj.getString("currentstep");
            String[] stepArr = stepStrs == null ? null : stepStrs.split(",");
            if (null != stepArr && stepArr.length > 0) {
                for (String step : stepArr) {
                    result.put(step, step);
                }
            }
        }
        return result;
    }

    /**
     * <pre>
     * 功能描述：查询招标项目字段中的任务步骤
     * </pre>
     */
    @SdkDeprecated
    public static HashMap<String, BidStepEnum> queryStepEnum(Object bidProjectId) {
        // Same parsing as queryStep, but a name with no entry in stepEnumHashMap is skipped
        // instead of being copied.
        HashMap<String, BidStepEnum> result = new HashMap<>();
        DynamicObject mainObj =
                BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "id,currentstep");
        if (null != mainObj) {
            String stepStrs = mainObj.getString("currentstep");
            String[] stepArr = stepStrs == null ? null : stepStrs.split(",");
            if (null != stepArr && stepArr.length > 0) {
                for (String step : stepArr) {
                    if (stepEnumHashMap.get(step) != null) {
                        result.put(step, stepEnumHashMap.get(step));
                    }
                }
            }
        }
        return result;
    }


    /**
     * <pre>
     * 功能描述：查询招标项目字段中的任务步骤,并过滤“答疑”步骤
     * </pre>
     */

    public static HashMap<String, BidStepEnum> filterClarificaiton(Object bidProjectId) {
        HashMap<String, BidStepEnum> result = new HashMap<>();
        // The empty map created above is replaced by the query result.
        result = queryStepEnum(bidProjectId);
        if (result.containsKey("Clarificaiton")) {
            result.remove("Clarificaiton");
        }
        return result;
    }


    /**
     * <pre>
     * 功能描述：查询招标项目字段中的任务步骤,并过滤“答疑”步骤，以数组返回
     * </pre>
     */

    public static BidStepEnum[] filterClarificaitonArr(Object bidProjectId) {
        HashMap<String, BidStepEnum> result = filterClarificaiton(bidProjectId);
        List<BidStepEnum> list = new LinkedList<>();
        if (result != null && !result.isEmpty()) {
            // The array follows HashMap iteration order, not the order written in currentstep.
            // When no steps remain it has length zero and is never null.
            list.addAll(result.values());
        }
        return list.toArray(new BidStepEnum[list.size()]);
    }

}
