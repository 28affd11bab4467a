package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作流工具
 */
public class ReWfUtil {

    /**
     * Whether an enabled workflow process model is set up for the form (wf_model rows by
     * "entitynumber", "enable" ticked).
     */
    public static boolean hasEableProcess(String formId) {
        // True when at least one matching model row exists. The filter covers only entity number
        // and the enable flag.
        return QueryServiceHelper.exists("wf_model",
                new QFilter[] { new QFilter("entitynumber", "=", formId), new QFilter("enable", "=", true) });
    }
}
