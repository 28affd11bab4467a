package kd.scm.bid.common.util.bidabordrepair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 流标修复工具
 */
public class BidAbortiveUtil {

    /**
     * The project's downstream bills that a cancel voids and a repair can bring back.
     */
    private static final String[] DOWNSTREAM_FORMS = { "supplierinvitation", "biddocument_edit", "bottom_make",
            "clarificaiton", "bidpublish", "answerquestion", "answerquestion_reco", "bidopen", "onlinebideval",
            "bidevaluation", "bustalk", "decision", "questionclarify", "rebackbid" };

    /**
     * Adds to the abort record's entry ("entryentity") one row per live downstream bill of the project:
     * its form (formid), id (billid) and status as it is now (billstatus), so a repair can restore it.
     */
    public static void fillEntryDownLoadBillsData(Long projectId, String appId, DynamicObject abort) {
        DynamicObjectCollection entry = abort.getDynamicObjectCollection("entryentity");
        for (String form : DOWNSTREAM_FORMS) {
            // Form ids are the app prefix plus the form, e.g. "bid" and "bidopen" give
            // "bid_bidopen".
            String formId = appId + "_" + form;
            DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "billstatus",
                    new QFilter[] { new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "not in",
                            new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
            for (DynamicObject bill : bills) {
                // Rows are appended to what the entry already holds, and the abort record is not
                // saved here.
                DynamicObject row = entry.addNew();
                row.set("formid", formId);
                row.set("billid", bill.getPkValue());
                row.set("billstatus", bill.getString("billstatus"));
            }
        }
    }
}
