/*
 * Serves the bid document bills of a project under the fixed key bid_biddocument_edit. It looks
 * them up by project or id, passes the step flow to BidStepInteractiveHelper, creates a fresh
 * document from the project, checks statuses and notifies the people responsible for writing it.
 * When the project writes its technical and commercial documents separately, its doctype decides
 * which of those groups is notified.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidDocumentServiceImpl implements IBidDocumentService {

    private static final String DOCUMENT_KEY = "bid_biddocument_edit";

    @Override
    public DynamicObject getBidDocumentByProjectId(Long projectId, String fields) {
        // The newest live document of the project by createtime is returned, with both void
        // statuses excluded; the result is null when there are none.
        DynamicObject[] documents = BusinessDataServiceHelper.load(DOCUMENT_KEY, fields, new QFilter[] {
                new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) }, "createtime desc");
        return documents.length == 0 ? null : documents[0];
    }

    @Override
    public DynamicObject getBidDocumentById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, DOCUMENT_KEY);
    }

    @Override
    public DynamicObject getBidDocumentById(Long id, String fields) {
        // This overload loads only the given fields; the one above loads the whole bill.
        return BusinessDataServiceHelper.loadSingle(id, DOCUMENT_KEY, fields);
    }

    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        // The three step methods pass through to BidStepInteractiveHelper unchanged.
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(project, step);
    }

    @Override
    public boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(project, step);
    }

    @Override
    public void createByLastStep(DynamicObject project, BidStepEnum lastStep) {
        // The bill comes from the step service for BidDocument and is saved here once the
        // project's isseparatedoc flag and the starting values below are set on it.
        DynamicObject document = BidStepInteractiveHelper.getBidStepService(BidStepEnum.BidDocument).createBill(project);
        document.set("isseparatedoc", project.getBoolean("isseparatedoc"));
        // the submit check reads the file counts and parent as the form shows them: none yet, no parent
        document.set("tech_docnum", 0);
        document.set("com_docnum", 0);
        document.set("biddoc_num", 0);
        document.set("parent", 0L);
        SaveServiceHelper.save(new DynamicObject[] { document });
    }

    @Override
    public String checkReviseDocument(Long parentId) {
        // A missing parent leaves the status null, which falls into the refusal below.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, DOCUMENT_KEY, "billstatus");
        String status = parent == null ? null : parent.getString("billstatus");
        // Revision is allowed only from AUDITED or ADJUSTING; a null return means allowed, and
        // otherwise the localized refusal text is returned.
        if (!BillStatusEnum.AUDITED.getVal().equals(status) && !BillStatusEnum.ADJUSTING.getVal().equals(status)) {
            return ResManager.loadKDString("原标书不是已审核或修订中的状态，不允许修订。", "BidDocumentServiceImpl_0", "scm-bid-business", new Object[0]);
        }
        return null;
    }

    @Override
    public boolean checkBillIsStatus(Object projectId, String entityName, BillStatusEnum status) {
        // True when at least one bill of the given entity for the project is in exactly that
        // status.
        return QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "=", status.getVal()) });
    }

    /**
     * 通知立项的标书编制经办人：不分开编制为标书编制经办人，分开编制按标书类型为技术标和（或）商务标编制经办人
     */
    public void sendMessage(DynamicObject project) {
        String docType = project.getString("doctype");
        // The general document-writing group is the default, and it stays in use unless
        // isseparatedoc is set with a matching doctype.
        String[] respBusiness = { RespBusiness.RespCreateDoc.getVal() };
        // doctype matters only when isseparatedoc is set: MULTI notifies both the technical and
        // commercial groups, while TECHNICAL or BUSSINESS notifies one group each.
        if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.TechnicalDoc.getVal(), RespBusiness.CommercialDoc.getVal() };
        } else if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.TechnicalDoc.getVal() };
        } else if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.CommercialDoc.getVal() };
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidDocument, respBusiness);
    }

    @Override
    public boolean checkDocumentAudited(Long projectId) {
        // True when every document of the project is AUDITED or void; a project with no documents
        // also gives true.
        return !QueryServiceHelper.exists(DOCUMENT_KEY, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", new String[] { BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALID.getVal(),
                        BillStatusEnum.INVALIDXX.getVal() }) });
    }
}
