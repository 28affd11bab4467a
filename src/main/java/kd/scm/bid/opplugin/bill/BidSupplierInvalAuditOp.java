/*
 * Runs the audit and unaudit operations of a bill that flags suppliers in the sections of a
 * bid-opening bill as invalid, and keeps that opening bill and the project's later steps in line
 * with it. For unaudit, a validator rejects the bill unless it is the project's newest such bill
 * and no later-stage bill (the other opening bill, evaluation, clarification, negotiation or
 * decision) has left status "D". In beginOperationTransaction, the invalid flags and reasons are
 * copied onto matching supplier rows of the opening bill, or cleared, while that bill is at status
 * "O". In endOperationTransaction, later-stage bills still at "D" are deleted and the next step is
 * rebuilt from the opening bill. After the transaction, audit sends one message per bill, and
 * entity names throughout are built from a prefix that getAppId derives from entitytypeid.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.BidMessageUtil;
import kd.scm.bid.opplugin.bill.util.BidProjectQueryUtil;

/**
 * Holds service objects as instance fields, so the validator and the transaction hooks share them.
 * It keeps no per-bill state between hook calls: each hook rereads what it needs from the bills or
 * the database.
 */
public class BidSupplierInvalAuditOp extends AbstractOperationServicePlugIn{
    /**
     * Loads the opening bill in createNextStepBill and creates the step after bid opening.
     */
    protected IBidOpenService bidOpenService = new BidOpenServiceImpl();
    /**
     * Loads the full project, saves its current step list and lists projects for
     * refreshMyTenderStatus.
     */
    protected IBidProjectService bidProjectService = new BidProjectServiceImpl();
    /**
     * Looks up each supplier's tech or commercial file record for a section when suppliers are
     * copied between the two opening bills.
     */
    protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();
    /**
     * Adds one expert entry per expert row of the opening bill when the next step is created.
     */
    protected IProficientService proficientService = new ProficientServiceImpl();
    /**
     * Creates the online evaluation step when the opening bill has isonlineeval set.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();
    /**
     * A second project service of the same implementation, used only for the final
     * saveCurrentBidStep call in createNextStepBill.
     */
    protected IBidProjectService projectService = new BidProjectServiceImpl();

    /**
     * Lists the fields that must be loaded on the bills for this operation; the validator and
     * hooks read each of them, so a field dropped here is not loaded for that code.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list is appended to in place, so fields requested by other plugins or the framework
        // stay in it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidopenid");
        fieldKeys.add("bidsection");
        fieldKeys.add("sectionname");
        fieldKeys.add("supplierentry");
        fieldKeys.add("supplier");
        fieldKeys.add("supplier_isinvalid");
        fieldKeys.add("supplier_invalidreason");
        // Read by the validator and by deleteEvaluation to decide whether online evaluation bills
        // must be checked or removed.
        fieldKeys.add("isonlineeval");
        fieldKeys.add("bidproject");
        // Needed by getAppId and createNextStepBill, which build every entity name from it.
        fieldKeys.add("entitytypeid");
        // Needed by the validator to find bills of the same project created later than this one.
        fieldKeys.add("createtime");
    }

    /**
     * Registers the unaudit validator for every operation that uses this plugin; the validator
     * itself ignores any operation key other than "unaudit".
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new Validator4SupplierInvalUnaudit());
    }

    /**
     * Validates unaudit only: a bill passes when it is the project's newest such bill and no step
     * that follows bid opening has moved past status "D".
     */
    private class Validator4SupplierInvalUnaudit extends AbstractValidator {
        /**
         * Each error is attached to its own bill entry, so one failing bill does not stop the
         * check of the others.
         */
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            String operateKey = this.getOperateKey();
            // Audit and any other key pass with no check at all.
            if ("unaudit".equals(operateKey)){
                // Label for the outer loop, so the online evaluation loop can move straight on to
                // the next bill after its first error.
                bills:
                for (int i=0; i<dataEntities.length; i++){
                    // The entity also carries the fields listed in onPreparePropertys, which is
                    // why createtime, bidproject and bidopenid can be read here.
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    // Looks for any bill of the same type and project created later than this one.
                    // Example: bills A and B, with B created later; unaudit of A finds B and
                    // fails, unaudit of B finds nothing and goes on.
                    boolean existNewBill = QueryServiceHelper.exists(getAppId(dataEntity) + "supplierinvalid",
                            new QFilter[]{new QFilter("createtime", ">", dataEntity.getDate("createtime")), new QFilter("bidproject","=",dataEntity.getDynamicObject("bidproject").getPkValue())});
                    // No continue follows this error, so the bill still runs the later checks and
                    // can collect a second message.
                    if (existNewBill) {
                        this.addErrorMessage(dataEntities[i],
                                ResManager.loadKDString("\u53ea\u5141\u8bb8\u5bf9\u6700\u65b0\u7684\u4f9b\u5e94\u5546\u6dd8\u6c70\u5355\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_0", "scm-bid-opplugin", new Object[0]));
                    }
                    //判断是否已经发生后续业务
                    DynamicObject project = dataEntity.getDynamicObject("bidproject");
                    // bidmode stays null when the bill has no project. The bill is then not
                    // checked further.
                    DynamicObject bidmode = null;
                    //标书分开开标类型
                    String openType = null;
                    // Only the project's bidmode and bidopentype are loaded, since they are the
                    // only values the checks below read.
                    if (project != null){
                        // The entity prefix comes from getAppId, so the same checks serve both
                        // entity families.
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getAppId(dataEntity) + "project", "bidmode,bidopentype");
                        DynamicObject mode = bidProject.getDynamicObject("bidmode");
                        // The full bidmode record is loaded because the checks read its
                        // bidevaluation and bidbustalk flags.
                        bidmode = BusinessDataServiceHelper.loadSingle(mode.getPkValue(), getAppId(dataEntity) + "bidmode");
                        // Passed to separateBidOpenCheck to tell which of the two opening bills
                        // comes second in a separate opening.
                        openType = bidProject.getString("bidopentype");
                    }
                    if (bidmode == null){
                        continue;
                    }
                    //处理标准分开开标和联合开标与标书分开开标的情况
                    DynamicObject nextStepOpen = separateBidOpenCheck(project,openType,dataEntity);
                    //针对标准分开开标
                    if (nextStepOpen != null){
                        // Here the current opening bill is the first of two, so evaluation and
                        // clarification are checked first, then the second opening bill's status.
                        boolean hasEvaluation = bidmode.getBoolean("bidevaluation");
                        if (hasEvaluation){
                            //是否有线上评标
                            boolean isonlineEval = dataEntity.getBoolean("isonlineeval");
                            //离线评标
                            DynamicObject bidEval = QueryServiceHelper.queryOne(getAppId(dataEntity) + "bidevaluation", "billstatus",
                                    new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                                    new QFilter("bidopenid", "=", dataEntity.getLong("bidopenid")),
                                    new QFilter("billstatus", "!=", "XX")});
                            // Only one offline evaluation is read; none found means no block from
                            // this check. A "D" status falls through to the online checks.
                            if (bidEval != null){
                                //重新打开
                                String billStatus = bidEval.getString("billstatus");
                                // Any status other than "D" blocks the unaudit for this bill, and
                                // continue moves on to the next bill.
                                if (!"D".equals(billStatus)){
                                    this.addErrorMessage(dataEntities[i],
                                            ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                    // Skips the clarification and second-opening checks for this
                                    // bill, so it receives one message from this point.
                                    continue;
                                }
                            }
                            //线上评标
                            if (isonlineEval){
                                // Every online evaluation of this opening bill that is not at "XX"
                                // is read, so any one of them can block.
                                DynamicObjectCollection onlineBidEvals= QueryServiceHelper.query(getAppId(dataEntity) + "onlinebideval", "billstatus",
                                        new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                                        new QFilter("bidopenid", "=", dataEntity.getLong("bidopenid")),
                                        new QFilter("billstatus", "!=", "XX")});
                                // The null test keeps the loop from running when no collection is
                                // returned.
                                if (onlineBidEvals != null){
                                    for (int j = 0; j < onlineBidEvals.size(); j++) {
                                        DynamicObject onlineBidEval = onlineBidEvals.get(j);
                                        String billStatus = onlineBidEval.getString("billstatus");
                                        if (!"D".equals(billStatus)){
                                            this.addErrorMessage(dataEntities[i],
                                                    ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                            // A plain continue would only advance the inner loop,
                                            // so the label is needed to move on to the next bill.
                                            continue bills;
                                        }
                                    }
                                }

                            }
                            //澄清提问
                            DynamicObjectCollection questionclarifys = QueryServiceHelper.query(getAppId(dataEntity) + "multiquestclarify",
                                    "id",
                                    new QFilter[] { new QFilter("bidproject", "=",
                                            project.getPkValue()),
                                            new QFilter("bidopenid", "=",
                                            dataEntity.getLong("bidopenid")),
                                            new QFilter("billstatus", "!=",
                                            "INVALIDXX") });
                            // Any clarification for this opening bill not at "INVALIDXX" blocks
                            // the unaudit, whatever its other status.
                            if (questionclarifys != null && questionclarifys.size() > 0){
                                    this.addErrorMessage(dataEntities[i],
                                            ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                    continue;
                            }
                        }
                        // Reached when the evaluation checks pass or bidmode has no evaluation;
                        // the second opening bill must itself still be at "D".
                        String billStatus = nextStepOpen.getString("billstatus");
                        // A null billstatus also fails this test, since only the exact string "D"
                        // passes.
                        if (!"D".equals(billStatus)){
                            this.addErrorMessage(dataEntities[i],
                                    ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                            continue;
                        }
                    }else {
                        // Branch for a union opening, or for the second bill of a separate
                        // opening, where no later opening bill exists to check.
                        boolean hasEvaluation = bidmode.getBoolean("bidevaluation");
                        // Read only when bidmode has no evaluation step, for the negotiation check
                        // below.
                        boolean hasBustalk = bidmode.getBoolean("bidbustalk");
                        //评标
                        if (hasEvaluation){
                            //是否有线上评标
                            boolean isonlineEval = dataEntity.getBoolean("isonlineeval");
                            //离线评标
                            DynamicObject bidEval = QueryServiceHelper.queryOne(getAppId(dataEntity) + "bidevaluation", "billstatus",
                                    new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                                    new QFilter("bidopenid", "=", dataEntity.getLong("bidopenid")),
                                    new QFilter("billstatus", "!=", "XX")});
                            // Same offline evaluation check as in the first branch: a record not
                            // at "D" blocks the unaudit.
                            if (bidEval != null){
                                //重新打开
                                String billStatus = bidEval.getString("billstatus");
                                if (!"D".equals(billStatus)){
                                    this.addErrorMessage(dataEntities[i],
                                            ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                    continue;
                                }
                            }
                            //线上评标
                            if (isonlineEval){
                                // Same online evaluation check as in the first branch, keyed on
                                // project and this bill's bidopenid.
                                DynamicObjectCollection onlineBidEvals= QueryServiceHelper.query(getAppId(dataEntity) + "onlinebideval", "billstatus",
                                        new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                                        new QFilter("bidopenid", "=", dataEntity.getLong("bidopenid")),
                                        new QFilter("billstatus", "!=", "XX")});
                                if (onlineBidEvals != null){
                                    for (int j = 0; j < onlineBidEvals.size(); j++) {
                                        DynamicObject onlineBidEval = onlineBidEvals.get(j);
                                        String billStatus = onlineBidEval.getString("billstatus");
                                        if (!"D".equals(billStatus)){
                                            this.addErrorMessage(dataEntities[i],
                                                    ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                            // The label advances to the next bill rather than to
                                            // the next evaluation row.
                                            continue bills;
                                        }
                                    }
                                }

                            }
                            //澄清提问
                            DynamicObjectCollection questionclarifys = QueryServiceHelper.query(getAppId(dataEntity) + "multiquestclarify",
                                    "id",
                                    new QFilter[] { new QFilter("bidproject", "=",
                                            project.getPkValue()),
                                            new QFilter("bidopenid", "=",
                                            dataEntity.getLong("bidopenid")),
                                            new QFilter("billstatus", "!=",
                                            "INVALIDXX") });
                            // A clarification not at "INVALIDXX" blocks here as well.
                            if (questionclarifys != null && questionclarifys.size() > 0){
                                this.addErrorMessage(dataEntities[i],
                                        ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                continue;
                            }

                        }else{
                            //议标记录
                            if (hasBustalk){
                                // Only the project filters this query, so a negotiation bill at
                                // any status counts; one row is read.
                                DynamicObject bidBustalk = QueryServiceHelper.queryOne(getAppId(dataEntity) + "bustalk", "billstatus",
                                        new QFilter[]{new QFilter("bidproject", "=", project.getPkValue())});
                                if (bidBustalk != null){
                                    String billStatus = bidBustalk.getString("billstatus");
                                    if (!"D".equals(billStatus)){
                                        this.addErrorMessage(dataEntities[i],
                                                ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                        continue;
                                    }
                                }
                            }
                            //决标
                            DynamicObject bidDecision = QueryServiceHelper.queryOne(getAppId(dataEntity) + "decision", "billstatus",
                                    new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                                    new QFilter("billstatus", "!=", "XX")});
                            // Any decision bill of the project not at "XX" must still be at "D";
                            // none found lets the unaudit through.
                            if (bidDecision != null){
                                String billStatus = bidDecision.getString("billstatus");
                                if (!"D".equals(billStatus)){
                                    this.addErrorMessage(dataEntities[i],
                                            ResManager.loadKDString("\u5df2\u53d1\u751f\u540e\u7eed\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u53cd\u5ba1\u6838\u64cd\u4f5c\u3002", "BidSupplierInvalAuditOp_1", "scm-bid-opplugin", new Object[0]));
                                    continue;
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns the opening bill that follows the current one in a separate opening, or null when
     * there is none. For "TECHBUSINESS", a current bill of type "BUSSINESS" is already second and
     * gives null; any other type queries the project's "BUSSINESS" opening bill. "BUSSINESSTECH"
     * works the other way round with "TECHNICAL". Any other project opening type gives null. The
     * query can also return null when the project has no such bill.
     */
    protected DynamicObject separateBidOpenCheck(DynamicObject project, String openType, DynamicObject dataEntity){
        long openId = dataEntity.getLong("bidopenid");
        DynamicObject bidOpen = QueryServiceHelper.queryOne(getAppId(dataEntity) + "bidopen",
                "opentype", new QFilter[] { new QFilter("id", "=", openId) });
        // Lowercase opentype is the current opening bill's own type; openType is the project's
        // opening mode.
        String opentype = bidOpen.getString("opentype");
        DynamicObject nextStepOpen = null;
        // Example: project mode "TECHBUSINESS" with a current bill of type "TECHNICAL" queries the
        // "BUSSINESS" bill and returns its billstatus.
        if ("TECHBUSINESS".equals(openType)) {
            nextStepOpen = "BUSSINESS".equals(opentype)?null:QueryServiceHelper.queryOne(
                    getAppId(dataEntity) + "bidopen", "billstatus",
                    new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                            new QFilter("opentype", "=", "BUSSINESS") });
        }else if ("BUSSINESSTECH".equals(openType)){
            // Mirror case: mode "BUSSINESSTECH" with a current "BUSSINESS" bill returns the
            // project's "TECHNICAL" opening bill.
            nextStepOpen = "TECHNICAL".equals(opentype)?null:QueryServiceHelper.queryOne(
                    getAppId(dataEntity) + "bidopen", "billstatus",
                    new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                            new QFilter("opentype", "=", "TECHNICAL") });
        }
        // Only billstatus is selected, which is the one field the validator reads from the result.
        return nextStepOpen;
    }

    /**
     * Runs once per bill before the changes are written, and rewrites the supplier rows of each
     * bill's opening bill.
     */
    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (int i=0; i<dataEntities.length; i++){
            DynamicObject dataEntity = dataEntities[i];
            reWriteBidOpenEntryData(dataEntity, e);
        }
    }

    /**
     * Copies or clears supplier invalid flags on the opening bill named by bidopenid. Rows are
     * matched by section name plus supplier key. Audit sets the flag and copies the reason; every
     * other operation key clears both. Only matching rows change, and nothing happens unless the
     * opening bill is at status "O".
     */
    protected void reWriteBidOpenEntryData(DynamicObject dataEntity, BeginOperationTransactionArgs event) {
        String operationKey = event.getOperationKey();
        long bidOpenId = dataEntity.getLong("bidopenid");
        // Loads just the section and supplier fields needed for the match and the two fields being
        // written.
        String selectedProperties = String.join(",",
                "bidproject",
                "bidsection",
                "sectionname",
                "supplierentry",
                "supplier",
                "supplier_isinvalid",
                "supplier_invalidreason");
        // The status filter makes this a no-op for an opening bill at any status other than "O".
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(getAppId(dataEntity) + "bidopen", selectedProperties,
                new QFilter[] {new QFilter("id", "=", bidOpenId), new QFilter("billstatus", "=", "O")});
        // No opening bill at status "O" means nothing is written for this bill.
        if (bidOpen == null){
            return;
        }
        // Keys join section name and supplier key with no separator. Example: section "S1" with
        // supplier 1001 gives "S11001". A later duplicate key replaces the earlier row.
        Map<String, DynamicObject> invalEntry = new HashMap<>();
        //重写invalEntry
        DynamicObjectCollection section = dataEntity.getDynamicObjectCollection("bidsection");
        section.forEach(e -> {
            String sectionName = e.getString("sectionname");
            DynamicObjectCollection supplierEntry = e.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(row -> {
                // The supplier must be set on every row of this bill, since getPkValue is called
                // on it directly.
                Object rowId = row.getDynamicObject("supplier").getPkValue();
                // String.valueOf turns the supplier key into text, so the key matches the
                // concatenation on the opening side.
                invalEntry.put(sectionName + String.valueOf(rowId), row);
            });
        });
        //重写开标单
        DynamicObjectCollection openSectionEntry = bidOpen.getDynamicObjectCollection("bidsection");
        openSectionEntry.forEach(e -> {
            String openSectionName = e.getString("sectionname");
            DynamicObjectCollection openSuppleirEntry =  e.getDynamicObjectCollection("supplierentry");
            openSuppleirEntry.forEach(r -> {
                Object pkValue = r.getDynamicObject("supplier").getPkValue();
                // Example: opening section "S1" with supplier 1001 looks up "S11001"; an opening
                // row with no match keeps its values.
                DynamicObject supplierRow = invalEntry.get(openSectionName + pkValue);
                if (supplierRow != null){
                    // Only the exact key "audit" marks rows invalid; unaudit, like any other key,
                    // takes the else branch.
                    if ("audit".equals(operationKey)){
                        r.set("supplier_isinvalid", true);
                        r.set("supplier_invalidreason", supplierRow.get("supplier_invalidreason"));
                    }else {
                        // Clearing both fields undoes the earlier audit for just the suppliers
                        // this bill lists.
                        r.set("supplier_isinvalid", false);
                        r.set("supplier_invalidreason", null);
                    }

                }
            });
        });
        // Saves the changed opening bill once, after all sections have been processed.
        SaveServiceHelper.update(bidOpen);
    }

    /**
     * For audit and unaudit, each bill first deletes the later-stage bills still at "D" and then
     * rebuilds the next step. Both calls use the same bill, so the rebuilt step reflects the flags
     * just written to the opening bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        for (int i=0; i<dataEntities.length; i++){
            // Other operation keys change nothing here.
            DynamicObject dataEntity = dataEntities[i];
            //审核或者反审核的时候
            if ("audit".equals(operationKey)
                    || "unaudit".equals(operationKey)){
                //删除下一步单据
                deleteNextStepBill(dataEntity);
                //生成以及中选供应商加载到下一步单据
                createNextStepBill(dataEntity);
            }
        }
    }

    /**
     * Loads the bidmode of the bill's project. It expects both the project and its bidmode to be
     * set, since getPkValue is called on each.
     */
    protected DynamicObject getBidmode(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getAppId(dataEntity) + "project", "bidmode");
        DynamicObject bidmode = BusinessDataServiceHelper.loadSingle(bidProject.getDynamicObject("bidmode").getPkValue(), getAppId(dataEntity) + "bidmode");
        return bidmode;
    }

    /**
     * Removes what follows bid opening: the evaluation set when bidmode has evaluation, or else
     * the negotiation (when enabled) and decision bills. Deletion is limited to status "D", so
     * bills at other statuses are kept.
     */
    protected void deleteNextStepBill(DynamicObject dataEntity){
        String entityType = getAppId(dataEntity);
        DynamicObject bidmode = getBidmode(dataEntity);
        boolean hasEvaluation = bidmode.getBoolean("bidevaluation");
        boolean hasBustalk = bidmode.getBoolean("bidbustalk");

        //评标
        if (hasEvaluation){
            // Evaluation is keyed on this bill's bidopenid, not only on the project.
            deleteEvaluation(dataEntity,entityType);
        }else{
            //议标
            if (hasBustalk){
                // Negotiation and decision are deleted by project, so every "D" bill of that kind
                // in the project goes, whichever opening bill it came from.
                DeleteServiceHelper.delete(entityType + "bustalk", new QFilter[]
                        {new QFilter("bidproject","=",dataEntity.getDynamicObject("bidproject").getPkValue()),
                        new QFilter("billstatus","=","D")});
            }
            //决标
            DeleteServiceHelper.delete(entityType + "decision", new QFilter[]
                    {new QFilter("bidproject","=",dataEntity.getDynamicObject("bidproject").getPkValue()),
                    new QFilter("billstatus","=","D")});
        }
    }

    /**
     * Deletes the evaluation built from this bill's opening bill: offline evaluation with its
     * entries and score details, online evaluations with their detail rows, then clarifications.
     * Children are deleted before their parents. If no offline evaluation is at "D", the method
     * returns before the online and clarification steps.
     */
    protected void deleteEvaluation(DynamicObject dataEntity, String entityType) {
        // The same filter, bidopenid plus status "D", selects both the offline and the online
        // evaluations.
        QFilter[] qfilters = new QFilter[] {
                new QFilter("bidopenid", "=", dataEntity.getLong("bidopenid")),
                new QFilter("billstatus", "=", "D") };
        long evalId = 0;
        //离线评标
        DynamicObject bidEvaluation = QueryServiceHelper.queryOne(entityType + "bidevaluation", "id", qfilters );
        // Returning here also skips the online evaluation and clarification deletes below.
        if (bidEvaluation == null){
            return;
        }
        evalId = bidEvaluation.getLong("id");
        // Entry and score rows are removed first, so none are left pointing at a deleted
        // evaluation.
        DeleteServiceHelper.delete(entityType + "bidevaluationentry", new QFilter[] {
                new QFilter("bidevaluation", "=", evalId) });
        DeleteServiceHelper.delete(entityType + "bidevalscoredetail", new QFilter[] {
                new QFilter("bidevaluation", "=", evalId) });
        // The header is deleted by the id read above, so only that one evaluation goes even when
        // several match the filter.
        DeleteServiceHelper.delete(entityType + "bidevaluation", new QFilter[] {
                new QFilter("id", "=", evalId) });
        //线上评标
        boolean isOnlineEval = dataEntity.getBoolean("isonlineeval");
        // Online evaluations are only looked for when this bill has isonlineeval set.
        if(isOnlineEval){
            DynamicObjectCollection onlineEvalCol =  QueryServiceHelper.query(entityType + "onlinebideval",
                    "id" , qfilters);
            // All matching online evaluation ids are collected, so one "in" filter clears their
            // detail rows and the evaluations.
            if (onlineEvalCol != null && onlineEvalCol.size() > 0 ) {
                List<Long> evalIdList = new ArrayList<Long>();
                for (DynamicObject onlineEval : onlineEvalCol) {
                    evalIdList.add(onlineEval.getLong("id"));
                }
                // Supplier details go before the online evaluations that they reference.
                DeleteServiceHelper.delete(entityType + "onlinesupplierdetail", new QFilter[] {
                        new QFilter("onlinebideval", "in", evalIdList) });
                DeleteServiceHelper.delete(entityType + "onlinescoredetail", new QFilter[] {
                        new QFilter("onlinebideval", "in", evalIdList) });
                DeleteServiceHelper.delete(entityType + "onlinebideval", new QFilter[] {
                        new QFilter("id", "in", evalIdList) });
            }
        }
        // Clarifications are linked to the offline evaluation id, so this relies on evalId being
        // set above.
        final QFilter[] qFilters = {new QFilter("bidevaluationid", "=", evalId)};
        // 删除澄清提问
        boolean existsM = QueryServiceHelper.exists(entityType + "multiquestclarify", qFilters);
        // Only one of the two clarification entities is cleared: the multi-question one when it
        // has rows, else the single one.
        if (existsM) {
            DeleteServiceHelper.delete(entityType + "multiquestclarify", qFilters);
        } else if (QueryServiceHelper.exists(entityType + "questionclarify", qFilters)) {
            DeleteServiceHelper.delete(entityType + "questionclarify", qFilters);
        }
    }

    /**
     * Rebuilds the step after bid opening from the opening bill. The next step is created, experts
     * are added and the current steps are saved, but when decision follows, only for the last
     * opening bill (union, or the second of a separate opening). Then a first-of-two opening bill
     * copies its valid suppliers, files and detail rows into the other opening bill. Finally
     * tender statuses are refreshed and the current step is saved again with the clarification
     * filter.
     */
    protected void createNextStepBill(DynamicObject dataEntity){
        // Gets the project id only when a next step is created, and is then passed to
        // refreshMyTenderStatus.
        HashSet<Long> bidProjectIDSet = new HashSet<>();
        Long id = dataEntity.getLong("bidopenid");
        // Here the raw entitytypeid is the prefix, with "_" appended below; getAppId maps only
        // "rebm" to the same form.
        String appId = dataEntity.getString("entitytypeid");
        // The opening bill is loaded through the service, because fields such as
        // bidopen_proficient, isonlineeval and evaluatedmethod are read from it.
        DynamicObject bidopen = this.bidOpenService.getBidOpenByIdAndType(id, appId);
        String openType = bidopen.getString("opentype");
        Long projectId = bidopen.getLong("bidproject.id");
        DynamicObject project = bidProjectService
                .getBidProjectAllById(projectId);
        String bidOpenSelectType = project.getString("bidopentype");
        // All steps that follow bid opening for this project; more than one step can be returned.
        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidOpen);
        boolean isNextDecision = false;
        // The loop sets isNextDecision when any of the returned steps is decision.
        for (BidStepEnum step : steps) {
            if (BidStepEnum.BidDecision == step) {
                isNextDecision = true;
            }
        }
        // When decision follows, only the last opening bill may create the next step; the first
        // bill of a separate opening skips these steps.
        if (isNextDecision) {
            //联合开标
            if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
                // The next step is created before the step list is saved and before the expert and
                // online evaluation entries are added.
                bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
                // All returned steps are saved as current.
                bidProjectService.saveCurrentBidStep(bidopen.getLong("bidproject.id"), steps);
                DynamicObjectCollection profis = bidopen.getDynamicObjectCollection("bidopen_proficient");
                // One insert per expert row of the opening bill; the expert reference must be set
                // on every row.
                for (DynamicObject profi : profis) {
                    DynamicObject proficient = profi.getDynamicObject("proficient");
                    Long profiId = proficient.getLong("id");
                    // 生成评标小组单据分录，新增专家库内容
                    proficientService.insertProficientProByIds(profiId, project);
                }
                //生成在线评标小组分录，新增专家库在线评标
                boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
                // Online evaluation is only created for an opening bill with isonlineeval set.
                if (isOnlineEval) {
                    this.onlineBidEvalService.createByLastStep(project);
                }
                // Marks the project for the tender status refresh at the end.
                bidProjectIDSet.add(projectId);
                //标准分开开标
            }else if(BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenSelectType)&& BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)){
                // Case for mode "TECHBUSINESS" with a current bill of type "BUSSINESS", the second
                // of the two bills; it runs the same steps as the union case.
                bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
                bidProjectService.saveCurrentBidStep(bidopen.getLong("bidproject.id"), steps);
                DynamicObjectCollection profis = bidopen.getDynamicObjectCollection("bidopen_proficient");
                for (DynamicObject profi : profis) {
                    DynamicObject proficient = profi.getDynamicObject("proficient");
                    Long profiId = proficient.getLong("id");
                    // 生成评标小组单据分录，新增专家库内容
                    proficientService.insertProficientProByIds(profiId, project);
                }
                //生成在线评标小组分录，新增专家库在线评标
                boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
                if (isOnlineEval) {
                    this.onlineBidEvalService.createByLastStep(project);
                }
                bidProjectIDSet.add(projectId);
            }else if(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenSelectType)&& BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)){
                // Same steps as the union case, here for the technical bill.
                bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
                bidProjectService.saveCurrentBidStep(bidopen.getLong("bidproject.id"), steps);
                DynamicObjectCollection profis = bidopen.getDynamicObjectCollection("bidopen_proficient");
                for (DynamicObject profi : profis) {
                    DynamicObject proficient = profi.getDynamicObject("proficient");
                    Long profiId = proficient.getLong("id");
                    // 生成评标小组单据分录，新增专家库内容
                    proficientService.insertProficientProByIds(profiId, project);
                }
                //生成在线评标小组分录，新增专家库在线评标
                boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
                if (isOnlineEval) {
                    this.onlineBidEvalService.createByLastStep(project);
                }
                bidProjectIDSet.add(projectId);
            }
        } else {
            // With no decision step next, every opening bill creates the next step, whatever its
            // opening mode or type.
            bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
            // Only the first returned step is saved as current, so this relies on getNextStep
            // returning at least one step.
            bidProjectService.saveCurrentBidStep(bidopen.getLong("bidproject.id"), new BidStepEnum[]{steps[0]});
            DynamicObjectCollection profis = bidopen.getDynamicObjectCollection("bidopen_proficient");
            for (DynamicObject profi : profis) {
                DynamicObject proficient = profi.getDynamicObject("proficient");
                Long profiId = proficient.getLong("id");
                // 生成评标小组单据分录，新增专家库内容
                proficientService.insertProficientProByIds(profiId, project);
            }
            //生成在线评标小组分录，新增专家库在线评标
            boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
            if (isOnlineEval) {
                this.onlineBidEvalService.createByLastStep(project);
            }
            bidProjectIDSet.add(projectId);
        }

        //针对标准分开开标
        String openSelectType = bidopen.getString("bidproject.bidopentype");
        // The supplier entry and detail row types come from this metadata, so new rows match the
        // entity type of the target opening bill.
        MainEntityType newOneType = EntityMetadataCache.getDataEntityType(appId + "_bidopen");
        // Used to build a new supplier file record for each supplier copied.
        MainEntityType supplierFileType = EntityMetadataCache.getDataEntityType(appId + "_supplier_file");
        // Read through the bidproject reference of the opening bill, so it gives the same value as
        // bidOpenSelectType above.
        if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),openSelectType)){
            //技术开标单位单，找到商务单
            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),openType)){
                // Finds the project's "BUSSINESS" opening bill, skipping any at the INVALIDXX
                // status.
                QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
                qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
                qFilter = qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
                // Only the id is needed here; the full bill is loaded next by that key.
                DynamicObject tempOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", "id", new QFilter[]{qFilter});
                // The current bill is reloaded in full by its own type, so every section and
                // supplier field is there to copy.
                DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(bidopen.getPkValue(), bidopen.getDynamicObjectType());
                // The target is loaded with the current bill's type, so both bills expose the same
                // entry structure.
                DynamicObject openBill = BusinessDataServiceHelper.loadSingle(tempOpen.getPkValue(), curOpenBill.getDynamicObjectType());
                DynamicObjectCollection sectionEntry = openBill.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection curSectionEntry = curOpenBill.getDynamicObjectCollection("bidsection");
                // The evaluation method is copied along with the suppliers.
                openBill.set("evaluatedmethod", bidopen.getString("evaluatedmethod"));
                // Sections are paired by position, so this relies on both bills listing the same
                // sections in the same order; the target's count drives the loop.
                for (int i = 0; i < sectionEntry.size(); i++) {
                    DynamicObject sectionEntryRow = sectionEntry.get(i);
                    // A target with more sections than the current bill would make get(i) fail
                    // here.
                    DynamicObject curSectionEntryRow = curSectionEntry.get(i);
                    // 供应商列表
                    DynamicObjectCollection supplierEntry = sectionEntryRow.getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection curSupplierEntry = curSectionEntryRow.getDynamicObjectCollection("supplierentry");
                    // The target's supplier rows are replaced in full, so a supplier dropped from
                    // the current bill also disappears from the target.
                    supplierEntry.clear();
                    for (DynamicObject curSupplierEntryRow : curSupplierEntry) {
                        // Each row is built fresh from the target type's supplierentry metadata,
                        // not reused from the source bill.
                        DynamicObject supplierEntryRow = new DynamicObject((DynamicObjectType) newOneType.getAllEntities().get("supplierentry"));
                        boolean isTender = curSupplierEntryRow.getBoolean("supplier_istender");
                        boolean isInvalid = curSupplierEntryRow.getBoolean("supplier_isinvalid");
                        DynamicObject supplier = curSupplierEntryRow.getDynamicObject("supplier");
                        // Only suppliers that tendered, are not flagged invalid and have a
                        // supplier set are copied. Example: three rows with one flagged invalid
                        // gives two target rows.
                        if (isTender && !isInvalid && supplier != null) {
                            // Each copied row receives a new id so it does not share keys with the
                            // source row.
                            Long supId = ID.genLongId();
                            supplierEntryRow.set("id", supId);
                            supplierEntryRow.set("seq", curSupplierEntryRow.get("seq"));
                            supplierEntryRow.set("supplier", curSupplierEntryRow.getDynamicObject("supplier"));
                            supplierEntryRow.set("suppliercontact", curSupplierEntryRow.getString("suppliercontact"));
                            supplierEntryRow.set("contactphone", curSupplierEntryRow.getString("contactphone"));
                            supplierEntryRow.set("supplier_deposittype", curSupplierEntryRow.getString("supplier_deposittype"));
                            supplierEntryRow.set("supplier_deposit", curSupplierEntryRow.getBigDecimal("supplier_deposit"));
                            supplierEntryRow.set("supplier_istender", curSupplierEntryRow.getBoolean("supplier_istender"));
                            supplierEntryRow.set("supplier_tenderdate", curSupplierEntryRow.getDate("supplier_tenderdate"));
                            supplierEntryRow.set("supplier_manager", curSupplierEntryRow.getString("supplier_manager"));
                            supplierEntryRow.set("supplier_workday", curSupplierEntryRow.getInt("supplier_workday"));
                            // Attachment references are appended to the empty collections of the
                            // new row through copyAttach.
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_techattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_techattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_comattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_comattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_tenattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_tenattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_otherattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_otherattach"));
                            supplierEntryRow.set("supplier_tenderprice", curSupplierEntryRow.getBigDecimal("supplier_tenderprice"));
                            supplierEntryRow.set("supplier_taxrate", curSupplierEntryRow.getBigDecimal("supplier_taxrate"));
                            supplierEntryRow.set("supplier_pricevat", curSupplierEntryRow.getBigDecimal("supplier_pricevat"));
                            supplierEntryRow.set("supplier_exceptvat", curSupplierEntryRow.getBigDecimal("supplier_exceptvat"));
                            supplierEntryRow.set("supplier_rate", curSupplierEntryRow.getBigDecimal("supplier_rate"));
                            supplierEntryRow.set("supplier_revokebidnumber", curSupplierEntryRow.getInt("supplier_revokebidnumber"));
                            supplierEntryRow.set("supplier_ip", curSupplierEntryRow.getString("supplier_ip"));
                            supplierEntryRow.set("isnew", curSupplierEntryRow.getString("isnew"));
                            supplierEntryRow.set("isfromproject", curSupplierEntryRow.getString("isfromproject"));
                            supplierEntryRow.set("supplier_isfrombackbid", curSupplierEntryRow.getString("supplier_isfrombackbid"));
                            supplierEntryRow.set("supplier_illustration", curSupplierEntryRow.getString("supplier_illustration"));
                            supplierEntryRow.set("supplier_isinvalid", curSupplierEntryRow.getBoolean("supplier_isinvalid"));
                            supplierEntryRow.set("supplier_invalidreason", curSupplierEntryRow.getString("supplier_invalidreason"));
                            supplierEntryRow.set("supplier_comment", curSupplierEntryRow.getString("supplier_comment"));
                            // Looks up the supplier's tech file for the source section by supplier
                            // key and section key; both keys are cast to Long.
                            DynamicObject file4Tech = this.bidSupplierFileService.getOneFileRecordByIds((Long) curSupplierEntryRow.getDynamicObject("supplier").getPkValue(),
                                    (Long) curSectionEntryRow.getPkValue(),
                                    "techFile",
                                    "id,status");

                            // The new file record points at the target section and the same
                            // supplier, with a fresh id used as the attachment copy target.
                            DynamicObject file = new DynamicObject(supplierFileType);
                            file.set("sectionid", sectionEntryRow.getPkValue());
                            file.set("supplierid", curSupplierEntryRow.getDynamicObject("supplier").getPkValue());
                            file.set("type", "techFile");
                            long fid = ID.genLongId();
                            file.set("id", fid);
                            // Attachments are copied only when a source file record exists; the
                            // new record is saved either way.
                            if (file4Tech != null) {
                                // The attachment copy runs in its own new transaction, so it
                                // commits or rolls back apart from the operation's transaction.
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        BidFileHelper.copyFileFromAToB(appId + "_supplier_file",
                                                file4Tech.get("id"),
                                                "attachmentpanelap",
                                                appId + "_supplier_file",
                                                fid,
                                                "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        // Any failure marks that inner transaction for rollback
                                        // and is rethrown, so the whole operation then fails.
                                        h.markRollback();
                                        throw ex;
                                    }
                                }
                            }
                            // Saved per supplier, before the target opening bill itself is saved.
                            BusinessDataServiceHelper.save(supplierFileType, new DynamicObject[]{file});
                            // Rows are added in the order of the source rows, with the source seq
                            // carried over.
                            supplierEntry.add(supplierEntryRow);
                        }
                    }

                    // 分标段供应商投标明细表
                    DynamicObjectCollection curSupplierDetail = curSectionEntryRow.getDynamicObjectCollection("supplierdetail");
                    DynamicObjectCollection supplierDetail = sectionEntryRow.getDynamicObjectCollection("supplierdetail");
                    // Detail rows are replaced in full as well; every source row is copied, with
                    // no tender or invalid filter.
                    supplierDetail.clear();
                    for (DynamicObject curSupplierDetailRow : curSupplierDetail) {
                        // The row type comes from the target metadata, as for supplier rows.
                        DynamicObject supplierDetailRow = new DynamicObject((DynamicObjectType) newOneType.getAllEntities().get("supplierdetail"));
                        supplierDetailRow.set("seq", curSupplierDetailRow.get("seq"));
                        supplierDetailRow.set("pursupplier", curSupplierDetailRow.getDynamicObject("pursupplier"));
                        supplierDetailRow.set("purentrycontent", curSupplierDetailRow.getString("purentrycontent"));
                        supplierDetailRow.set("purentryproject", curSupplierDetailRow.getDynamicObject("purentryproject"));
                        supplierDetailRow.set("materialid", curSupplierDetailRow.getDynamicObject("materialid"));
                        supplierDetailRow.set("materialdes", curSupplierDetailRow.getString("materialdes"));
                        supplierDetailRow.set("qty", curSupplierDetailRow.getBigDecimal("qty"));
                        supplierDetailRow.set("inclutaxprice", curSupplierDetailRow.getBigDecimal("inclutaxprice"));
                        supplierDetailRow.set("inclutaxamount", curSupplierDetailRow.getBigDecimal("inclutaxamount"));
                        supplierDetailRow.set("taxrate", curSupplierDetailRow.getBigDecimal("taxrate"));
                        supplierDetailRow.set("taxamount", curSupplierDetailRow.getBigDecimal("taxamount"));
                        supplierDetailRow.set("excepttaxamount", curSupplierDetailRow.getBigDecimal("excepttaxamount"));
                        supplierDetailRow.set("costrate", curSupplierDetailRow.getBigDecimal("costrate"));
                        supplierDetail.add(supplierDetailRow);
                    }
                }
                // The target opening bill is saved once, after all sections have been rebuilt.
                SaveServiceHelper.save(openBill.getDataEntityType(), new DynamicObject[]{openBill});
            }
        }else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),openSelectType)){
            //商务开标单位单，找到技术单
            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),openType)){
                // Mirror case for "BUSSINESSTECH": a current "BUSSINESS" bill copies into the
                // project's "TECHNICAL" opening bill.
                QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
                qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
                qFilter = qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
                // Skips target bills at INVALIDXX, as in the other branch.
                DynamicObject tempOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", "id", new QFilter[]{qFilter});
                DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(bidopen.getPkValue(), bidopen.getDynamicObjectType());
                DynamicObject openBill = BusinessDataServiceHelper.loadSingle(tempOpen.getPkValue(), curOpenBill.getDynamicObjectType());
                DynamicObjectCollection sectionEntry = openBill.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection curSectionEntry = curOpenBill.getDynamicObjectCollection("bidsection");
                openBill.set("evaluatedmethod", bidopen.getString("evaluatedmethod"));
                // Sections are again paired by position, with the target's count driving the loop.
                for (int i = 0; i < sectionEntry.size(); i++) {
                    DynamicObject sectionEntryRow = sectionEntry.get(i);
                    DynamicObject curSectionEntryRow = curSectionEntry.get(i);
                    // 供应商列表
                    DynamicObjectCollection supplierEntry = sectionEntryRow.getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection curSupplierEntry = curSectionEntryRow.getDynamicObjectCollection("supplierentry");
                    supplierEntry.clear();
                    for (DynamicObject curSupplierEntryRow : curSupplierEntry) {
                        DynamicObject supplierEntryRow = new DynamicObject((DynamicObjectType) newOneType.getAllEntities().get("supplierentry"));
                        boolean isTender = curSupplierEntryRow.getBoolean("supplier_istender");
                        boolean isInvalid = curSupplierEntryRow.getBoolean("supplier_isinvalid");
                        DynamicObject supplier = curSupplierEntryRow.getDynamicObject("supplier");
                        if (isTender && !isInvalid && supplier != null) {
                            Long supId = ID.genLongId();
                            supplierEntryRow.set("id", supId);
                            supplierEntryRow.set("seq", curSupplierEntryRow.get("seq"));
                            supplierEntryRow.set("supplier", curSupplierEntryRow.getDynamicObject("supplier"));
                            supplierEntryRow.set("suppliercontact", curSupplierEntryRow.getString("suppliercontact"));
                            supplierEntryRow.set("contactphone", curSupplierEntryRow.getString("contactphone"));
                            supplierEntryRow.set("supplier_deposittype", curSupplierEntryRow.getString("supplier_deposittype"));
                            supplierEntryRow.set("supplier_deposit", curSupplierEntryRow.getBigDecimal("supplier_deposit"));
                            supplierEntryRow.set("supplier_istender", curSupplierEntryRow.getBoolean("supplier_istender"));
                            supplierEntryRow.set("supplier_tenderdate", curSupplierEntryRow.getDate("supplier_tenderdate"));
                            supplierEntryRow.set("supplier_manager", curSupplierEntryRow.getString("supplier_manager"));
                            supplierEntryRow.set("supplier_workday", curSupplierEntryRow.getInt("supplier_workday"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_techattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_techattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_comattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_comattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_tenattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_tenattach"));
                            copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_otherattach"),curSupplierEntryRow.getDynamicObjectCollection("supplier_otherattach"));
                            supplierEntryRow.set("supplier_tenderprice", curSupplierEntryRow.getBigDecimal("supplier_tenderprice"));
                            supplierEntryRow.set("supplier_taxrate", curSupplierEntryRow.getBigDecimal("supplier_taxrate"));
                            supplierEntryRow.set("supplier_pricevat", curSupplierEntryRow.getBigDecimal("supplier_pricevat"));
                            supplierEntryRow.set("supplier_exceptvat", curSupplierEntryRow.getBigDecimal("supplier_exceptvat"));
                            supplierEntryRow.set("supplier_rate", curSupplierEntryRow.getBigDecimal("supplier_rate"));
                            supplierEntryRow.set("supplier_revokebidnumber", curSupplierEntryRow.getInt("supplier_revokebidnumber"));
                            supplierEntryRow.set("supplier_ip", curSupplierEntryRow.getString("supplier_ip"));
                            supplierEntryRow.set("isnew", curSupplierEntryRow.getString("isnew"));
                            supplierEntryRow.set("isfromproject", curSupplierEntryRow.getString("isfromproject"));
                            supplierEntryRow.set("supplier_isfrombackbid", curSupplierEntryRow.getString("supplier_isfrombackbid"));
                            supplierEntryRow.set("supplier_illustration", curSupplierEntryRow.getString("supplier_illustration"));
                            supplierEntryRow.set("supplier_isinvalid", curSupplierEntryRow.getBoolean("supplier_isinvalid"));
                            supplierEntryRow.set("supplier_invalidreason", curSupplierEntryRow.getString("supplier_invalidreason"));
                            supplierEntryRow.set("supplier_comment", curSupplierEntryRow.getString("supplier_comment"));
                            // Here the commercial file ("comFile") is looked up, not the tech
                            // file.
                            DynamicObject file4Com = this.bidSupplierFileService.getOneFileRecordByIds((Long) curSupplierEntryRow.getDynamicObject("supplier").getPkValue(),
                                    (Long) curSectionEntryRow.getPkValue(),
                                    "comFile",
                                    "id,status");
                            DynamicObject file = new DynamicObject(supplierFileType);
                            file.set("sectionid", sectionEntryRow.getPkValue());
                            file.set("supplierid", curSupplierEntryRow.getDynamicObject("supplier").getPkValue());
                            // The new record is typed "comFile", matching the file looked up
                            // above.
                            file.set("type", "comFile");
                            long fid = ID.genLongId();
                            file.set("id", fid);
                            if (file4Com != null) {
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        BidFileHelper.copyFileFromAToB(appId + "_supplier_file",
                                                file4Com.get("id"),
                                                "attachmentpanelap",
                                                appId + "_supplier_file",
                                                fid,
                                                "attachmentpanelap");
                                    } catch (Throwable ex) {
                                        h.markRollback();
                                        throw ex;
                                    }
                                }
                            }
                            // Saved before the supplier row is added to the target bill, as in the
                            // other branch.
                            BusinessDataServiceHelper.save(supplierFileType, new DynamicObject[]{file});
                            supplierEntry.add(supplierEntryRow);
                        }
                    }

                    // 分标段供应商投标明细表
                    DynamicObjectCollection curSupplierDetail = curSectionEntryRow.getDynamicObjectCollection("supplierdetail");
                    DynamicObjectCollection supplierDetail = sectionEntryRow.getDynamicObjectCollection("supplierdetail");
                    supplierDetail.clear();
                    for (DynamicObject curSupplierDetailRow : curSupplierDetail) {
                        // Unlike the other branch, no seq is copied onto detail rows here.
                        DynamicObject supplierDetailRow = new DynamicObject((DynamicObjectType) newOneType.getAllEntities().get("supplierdetail"));
                        supplierDetailRow.set("pursupplier", curSupplierDetailRow.getDynamicObject("pursupplier"));
                        supplierDetailRow.set("purentrycontent", curSupplierDetailRow.getString("purentrycontent"));
                        supplierDetailRow.set("purentryproject", curSupplierDetailRow.getDynamicObject("purentryproject"));
                        supplierDetailRow.set("materialid", curSupplierDetailRow.getDynamicObject("materialid"));
                        supplierDetailRow.set("materialdes", curSupplierDetailRow.getString("materialdes"));
                        supplierDetailRow.set("qty", curSupplierDetailRow.getBigDecimal("qty"));
                        supplierDetailRow.set("inclutaxprice", curSupplierDetailRow.getBigDecimal("inclutaxprice"));
                        supplierDetailRow.set("inclutaxamount", curSupplierDetailRow.getBigDecimal("inclutaxamount"));
                        supplierDetailRow.set("taxrate", curSupplierDetailRow.getBigDecimal("taxrate"));
                        supplierDetailRow.set("taxamount", curSupplierDetailRow.getBigDecimal("taxamount"));
                        supplierDetailRow.set("excepttaxamount", curSupplierDetailRow.getBigDecimal("excepttaxamount"));
                        supplierDetailRow.set("costrate", curSupplierDetailRow.getBigDecimal("costrate"));
                        supplierDetail.add(supplierDetailRow);
                    }
                }
                // Saves the target opening bill with all rebuilt sections.
                BusinessDataServiceHelper.save(openBill.getDataEntityType(), new DynamicObject[]{openBill});
            }
        }
        // Runs for every bill, even when no next step was created and the set is empty.
        refreshMyTenderStatus(bidProjectIDSet);
        // Saves the project's current steps as returned by filterClarificaitonArr for this
        // project, after the step saves above.
        final BidStepEnum[] bidStepEnums =BidProjectQueryUtil.filterClarificaitonArr(projectId);
        this.projectService.saveCurrentBidStep(projectId, bidStepEnums);
    }

    /**
     * Appends one new attachment row to the target for each source row, reusing the same
     * fbasedataid. The target is not cleared first, and an empty source adds nothing.
     */
    protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
        oldAttachFiles.stream().forEach(item -> {
            // addNew both creates the row and adds it to the target collection.
            DynamicObject inviteAttach = newAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
        });
    }

    /**
     * Loads the tenders of the given projects that are at status PRETENDERED. When any of those
     * projects has no bidopendeadline, it sets every loaded tender and each of its entries to
     * UNTENDERED, then saves all loaded tenders.
     */
    public void refreshMyTenderStatus(HashSet<Long> bidProjectIDSet) {
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
        // Only the fields read or written below are loaded, including the entry rows that carry
        // sectionstatus.
        DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("ten_mytender",
                selectFields,
                new QFilter[]{
                        new QFilter("bidproject", "in", bidProjectIDSet),
                        new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED)
                });
        // With no matching tenders, the project lookup and the save are skipped.
        if (myTenderArr.length > 0) {
            // The set is converted to an array because the project lookup takes an id array.
            Long[] idArr = bidProjectIDSet.toArray(new Long[bidProjectIDSet.size()]);
            DynamicObjectCollection projectColl = bidProjectService.listBidProjectByIds(idArr, "bidopendeadline");
            for (int i = 0; i < projectColl.size(); i++) {
                // Example: projects 1 and 2 where only 2 has no deadline; the tenders of both are
                // changed, since the inner loop covers every loaded tender.
                if (projectColl.get(i).get("bidopendeadline") == null) {
                    for (DynamicObject myTender : myTenderArr) {
                        myTender.set("tenderstatus", MyTenderStatus.UNTENDERED);
                        for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                            myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
                        }
                    }
                }
            }
            // Saves every loaded tender, whether or not a status was changed.
            SaveServiceHelper.update(myTenderArr);
        }
    }

    /**
     * Maps entitytypeid "rebm" to the prefix "rebm_", and every other value, null included, to
     * "bid_". Example: "rebm" plus "bidopen" gives "rebm_bidopen".
     */
    protected String getAppId(DynamicObject dataEntity){
        String entityTypeId = dataEntity.getString("entitytypeid");
        return "rebm".equals(entityTypeId) ? "rebm_" : "bid_";
    }

    /**
     * Runs after the operation's transaction; a failed message does not undo the audit.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // Only audit sends messages; unaudit sends none.
        if ("audit".equals(key)) {
            Arrays.stream(datas).forEach(dataEntity -> BidMessageUtil.sendMsgBySupplierInvalid(dataEntity));
        }
    }

}
