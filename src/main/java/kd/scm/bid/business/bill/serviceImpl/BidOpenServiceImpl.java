/*
 * Manages a project's bid opening bills: it creates them from the project and its latest publish,
 * reads them, deletes those not yet started, voids the expert extraction records and notifies the
 * opening handlers. saveBidOpen does nothing once the project has any non-void opening. Otherwise
 * it creates one opening, or two when the project opens technical and business bids separately.
 * Each new opening starts in DISBEGIN, so deleteUnStarted can still remove it. Step changes are
 * handed to BidStepInteractiveHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.CommonUtil;

public class BidOpenServiceImpl implements IBidOpenService {

    private final String bidOpenKey = FormTypeConstants.getFormConstant("bidopen", getClass());

    @Override
    public void deleteUnStarted(Object projectId) {
        // "Not started" means DISBEGIN or SAVE. Openings in any later status are kept.
        DeleteServiceHelper.delete(bidOpenKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "in", new String[] { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() }) });
    }

    @Override
    public void invalidProficients(Long projectId) {
        // Every extraction record whose bidprojectname is the project is set to INVALID, whatever
        // status it had before.
        DynamicObject[] extracts = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("proficient_extract", getClass()),
                "billstatus", new QFilter[] { new QFilter("bidprojectname", "=", projectId) });
        for (DynamicObject extract : extracts) {
            extract.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(extracts);
    }

    /**
     * 通知立项的开标经办人：联合开标（或未分开开标）为开标经办人，分开开标按开标类型为技术标或商务标开标经办人
     */
    public void sendMessage(DynamicObject project, String openType) {
        // For example, a split project with a technical openType notifies TechnicalOpen, and one
        // with any other openType keeps BusinessOpen. A blank or union selection ignores openType
        // and gives BidOpen.
        String selectType = project.getString("bidopentype");
        RespBusiness respBusiness = RespBusiness.BusinessOpen;
        if (StringUtils.isBlank(selectType) || BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(selectType)) {
            respBusiness = RespBusiness.BidOpen;
        } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            respBusiness = RespBusiness.TechnicalOpen;
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidOpen, respBusiness.getVal());
    }

    @Override
    public DynamicObject getBidOpenByProjectId(Long projectId) {
        // Only id, billstatus and opentype are loaded, and voided openings are skipped.
        return BusinessDataServiceHelper.loadSingle(bidOpenKey, "id,billstatus,opentype", new QFilter[] {
                new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }

    @Override
    public void saveBidOpen(long projectId, boolean isTenNew) {
        String[] invalid = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };
        // Because of this check, calling the method twice for the same project never creates
        // duplicate openings.
        if (QueryServiceHelper.exists(bidOpenKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", invalid) })) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, FormTypeConstants.getFormConstant("project", getClass()));
        // Publishes are sorted newest first, so publishes[0] below is the latest one.
        DynamicObject[] publishes = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", getClass()),
                "id,bidsection,sectionname,supplierentry,supplier",
                new QFilter[] { new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "not in", invalid) }, "createtime desc");
        String selectType = project.getString("bidopentype");
        // The default is a single opening. For example, doctype business gives {BUSSINESS}, and
        // any other doctype gives {MULTI}.
        String[] openTypes = { BidOpenTypeEnum.BUSSINESS.getValue().equals(project.getString("doctype"))
                ? BidOpenTypeEnum.BUSSINESS.getValue() : BidOpenTypeEnum.MULTI.getValue() };
        // Either split selection replaces the default with two openings. They are always technical
        // first, then business, whichever order the selection names.
        if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(selectType) || BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(selectType)) {
            openTypes = new String[] { BidOpenTypeEnum.TECHNICAL.getValue(), BidOpenTypeEnum.BUSSINESS.getValue() };
        }
        List<DynamicObject> bidOpens = new ArrayList<>();
        for (String openType : openTypes) {
            DynamicObject bidOpen = BusinessDataServiceHelper.newDynamicObject(bidOpenKey);
            bidOpen.set("entitytypeid", bidOpenKey);
            bidOpen.set("bidproject", project);
            bidOpen.set("org", project.get("org"));
            bidOpen.set("opentype", openType);
            bidOpen.set("evaluatedmethod", project.get("evaluatedmethod"));
            bidOpen.set("isonlineeval", project.getBoolean("isonlineeval"));
            // When the project has no publish yet, 0 is stored as the publish id.
            bidOpen.set("bidpublishid", publishes.length == 0 ? 0L : publishes[0].getPkValue());
            bidOpen.set("createtime", new Date());
            bidOpen.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
            // the opening holds the sections and suppliers of the latest publish, which its plug-ins carry by section
            for (DynamicObject section : publishes.length == 0 ? List.<DynamicObject>of()
                    : publishes[0].getDynamicObjectCollection("bidsection")) {
                // A section row copies only the section name. Its supplier rows copy only the
                // supplier references.
                DynamicObject openSection = bidOpen.getDynamicObjectCollection("bidsection").addNew();
                openSection.set("sectionname", section.get("sectionname"));
                for (DynamicObject supplier : section.getDynamicObjectCollection("supplierentry")) {
                    openSection.getDynamicObjectCollection("supplierentry").addNew().set("supplier", supplier.get("supplier"));
                }
            }
            bidOpens.add(bidOpen);
        }
        // All the openings built above are written in one save call.
        SaveServiceHelper.save(bidOpens.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject getBidOpenById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, bidOpenKey);
    }

    @Override
    public DynamicObject getAllBidOpenById(Long id) {
        // This loads the whole bill by id in the same way as getBidOpenById.
        return BusinessDataServiceHelper.loadSingle(id, bidOpenKey);
    }

    @Override
    public DynamicObject getBidOpenByIdAndType(Long id, String appId) {
        // The form key is built by appending "_bidopen" to appId, so the caller chooses which
        // application's opening form is read.
        return BusinessDataServiceHelper.loadSingle(id, appId + "_bidopen");
    }

    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(project, step);
    }

    /**
     * 轮次等数字的中文读法，如"2"为二
     */
    public static String toChinese(String number) {
        // Delegates to CommonUtil.toChinese and returns its result unchanged.
        return CommonUtil.toChinese(number);
    }
}
