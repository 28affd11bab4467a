/*
 * Handles the save of a bid opening's evaluation-expert entry for the "savebidopen" operation. The
 * validator loads the bid opening named by each record. When that bid opening's project requires
 * evaluation, the validator demands a non-empty expert list in which every row covers technical or
 * commercial content and both kinds are covered overall. The transaction step then reloads the
 * stored bid opening and replaces its expert entry with copies of the submitted rows. When the bid
 * opening is in OPEN status it also keeps the project-expert data in step, then saves, deletes any
 * existing evaluation record of the project and calls createNextStep.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 *开标记录：评标专家操作插件
 */
public class BidOpenProficientOperationServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * Service objects are created once per plugin instance; bidOpenService is also used by the
     * inner validator to load the bid opening.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    private IBidProjectService projectService  = new BidProjectServiceImpl();
    private IBidEvaluationService evaluationService = new BidEvaluationServiceImpl();

    private IProficientService proficientService = new ProficientServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks the platform to load these fields on the operation's data entities, since
        // beginOperationTransaction and the validator read bidopen and the bidopen_proficient
        // entry with its flags.
        e.getFieldKeys().add("bidopen_proficient");
        e.getFieldKeys().add("bidopen");
        e.getFieldKeys().add("proficient_technical");
        e.getFieldKeys().add("proficient_commercial");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        Long id;
        DynamicObject now = null;
        MainEntityType type = null;
        // Only savebidopen is handled; any other operation key passes through with no change.
        if (StringUtils.equals("savebidopen", key)) {
            // Looked up once outside the loop; it is only used to delete an existing evaluation
            // record.
            MainEntityType evaluationType = EntityMetadataCache .getDataEntityType("bid_bidevaluation");
            DynamicObject project = null;
            for (DynamicObject obj : dataEntities) {
                type = EntityMetadataCache.getDataEntityType("bid_bidopen");
                // Each submitted record points at a stored bid opening by id; the stored record,
                // not the submitted one, is what gets rewritten and saved.
                id = obj.getLong("bidopen");
                now = bidOpenService.getBidOpenById(id);
                // The project id drives both the project-expert updates and the evaluation lookup
                // further down.
                Long projectId = now.getLong("bidproject.id");
                project = projectService.getBidProjectAllById(projectId);
                String billstatus = now.getString("billstatus");
                // Captured before the entry is cleared below, so it still holds the experts
                // that were saved before this operation.
                DynamicObjectCollection beforeColls = now.getDynamicObjectCollection("bidopen_proficient");
                //打开记录
                if (StringUtils.equals(billstatus, BillStatusEnum.OPEN.getVal())) {
                    //删除项目专家数据
                    for (DynamicObject beforeRow : beforeColls) {
                        DynamicObject tempProficient = beforeRow.getDynamicObject("proficient");
                        Long tempProfiId = tempProficient.getLong("id");
                        // Removes the old expert from the project's expert data; with the insert
                        // below, an OPEN bid opening's project-expert data ends up matching the
                        // new list, e.g. old {A,B} and new {B,C} deletes A and B, then inserts B
                        // and C.
                        proficientService.deleteProficientProByField(tempProfiId,project);
                    }
                }
                // Entry metadata of bid_bidopen, so the rebuilt rows have the same entry type as
                // the record being saved.
                EntityType proType = type.getAllEntities().get("bidopen_proficient");
                DynamicObjectCollection coll = obj.getDynamicObjectCollection("bidopen_proficient");
                // Clears the stored entry so the submitted rows replace it rather than being added
                // to the existing rows.
                now.set("bidopen_proficient",null);
                DynamicObjectCollection newColl = new DynamicObjectCollection(proType, now);
                for (DynamicObject col : coll) {
                    // Only these six fields are copied from each submitted row; any other field on
                    // the row is not carried into the saved entry.
                    DynamicObject temp = new DynamicObject(proType);
                    temp.set("proficient", col.get("proficient"));
                    temp.set("proficient_technical", col.get("proficient_technical"));
                    temp.set("proficient_commercial", col.get("proficient_commercial"));
                    temp.set("proficient_comment", col.get("proficient_comment"));
                    temp.set("seq", col.get("seq"));
                    temp.set("selectionmethod", col.get("selectionmethod"));
                    DynamicObject proficient = col.getDynamicObject("proficient");
                    //项目专家数据表添加
                    if (StringUtils.equals(billstatus, BillStatusEnum.OPEN.getVal())) {
                        // Guarded by the same OPEN check as the delete loop; in any other status
                        // the entry is rewritten but project-expert data is left as it was.
                        proficientService.insertProficientProByIds(proficient.getLong("id"), project);
                    }
                    newColl.add(temp);

                }
                now.set("bidopen_proficient", newColl);
                // Saves the rebuilt bid opening before the evaluation step is touched.
                BusinessDataServiceHelper.save(type, new Object[]{now});
                //判断是否存在评标步骤
                if (BidStepInteractiveHelper.checkContainStep(now.getLong("bidproject.id"), BidStepEnum.BidEvaluation)) {
                    //删除评标记录
                    DynamicObject evaluation = evaluationService.getEvaluationByProjectId(projectId,"id");
                    // With no evaluation record for the project nothing is deleted and
                    // createNextStep is not called.
                    if (evaluation != null) {
                        DeleteServiceHelper.delete(evaluationType, new Object[]{evaluation.get("id")});

                        //创建开标单据
                        bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
                    }
                }


            }
        }
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Registers the expert-list checks defined below for this operation.
        e.addValidator(new ValidatorForBidOpenProficient());
    }

    /**
     * Checks, for savebidopen only, that a bid opening whose project needs evaluation has a usable
     * set of evaluation experts.
     */
    private class ValidatorForBidOpenProficient extends AbstractValidator{
        @Override
        public void validate() {

            String key = getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            if(StringUtils.equals("savebidopen",key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection proficients = (DynamicObjectCollection) dataEntity.getValue("bidopen_proficient");
                    // The bidopen value is cast to String and parsed, so it must hold a numeric
                    // id; a non-numeric value makes parseLong throw.
                    String bidOpen = (String) dataEntity.getValue("bidopen");
                    DynamicObject openObj = bidOpenService.getBidOpenById(Long.parseLong(bidOpen));
                    DynamicObject bidProject = openObj.getDynamicObject("bidproject");

                    // Unboxed by the if below; when the project does not require evaluation the
                    // record passes with any expert list, including an empty one.
                    Boolean isEva = bidProject.getBoolean("bidevaluation");
                    //需要评标时校验评标专家
                    if(isEva)
                    {
                        if (proficients == null || proficients.size() == 0)
                        {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“评标专家”不允许为空。",
                                    "BidOpenProficientOperationServicePlugin_2", "scm-bid-opplugin"));
                            // continue skips the remaining checks for this record, so each record
                            // gets at most one error message.
                            continue;
                        }

                        Boolean hasExpertWithoutContent = false;
                        boolean hasTechnical = false;
                        //如果是商务标  没有专家也可以
                        if("BUSSINESS".equals(bidProject.getString("doctype")))//商务标
                        {
                            // For a project with doctype BUSSINESS the technical requirement
                            // counts as met from the start, so one commercial expert is enough.
                            hasTechnical = true;
                        }
                        boolean hasCommercial = false;

                        for(DynamicObject proficient : proficients)
                        {
                            Boolean isTech = proficient.getBoolean("proficient_technical");
                            Boolean isCom = proficient.getBoolean("proficient_commercial");
                            // This test runs for every row, even after both flags have already
                            // been found.
                            if(!isTech && !isCom)
                            {
                                hasExpertWithoutContent = true;
                            }

                            // Once both kinds are found, later rows are only checked for missing
                            // content.
                            if(hasCommercial && hasTechnical){
                                continue;
                            }

                            // The flags are ORed across rows: rows (technical only) and
                            // (commercial only) give both true, as does a single row with both
                            // flags set.
                            if(!hasTechnical){
                              hasTechnical = proficient.getBoolean("proficient_technical");
                            }
                            if(!hasCommercial) {
                             hasCommercial = proficient.getBoolean("proficient_commercial");
                            }
                        }
                        if(hasExpertWithoutContent)
                        {
                            addErrorMessage(dataEntity, ResManager.loadKDString("存在未设置“评标内容”的专家分录，不允许提交。",
                                    "BidOpenProficientOperationServicePlugin_3", "scm-bid-opplugin"));
                            continue;
                        }
                        //对于综合标  需全设置为技术或者商务
                        if(!hasTechnical && !hasCommercial)
                        {
                            addErrorMessage(dataEntity, ResManager.loadKDString("存在未设置“评标内容”的专家分录，不允许提交。",
                                    "BidOpenProficientOperationServicePlugin_3", "scm-bid-opplugin"));
                            continue;
                        }
                        // Example: a non-BUSSINESS project whose experts are all commercial only
                        // fails here with message _4; one whose experts are all technical only
                        // passes this check and fails below with message _5.
                        if(!hasTechnical)
                        {
                            String confirmMessage = ResManager.loadKDString("技术标评标专家不能为空",
                                    "BidOpenProficientOperationServicePlugin_4", "scm-bid-opplugin");
                            addErrorMessage(dataEntity, confirmMessage);
                            continue;
                        }
                        if(!hasCommercial)
                        {
                            String confirmMessage = ResManager.loadKDString("商务标评标专家不能为空",
                                    "BidOpenProficientOperationServicePlugin_5", "scm-bid-opplugin");
                            addErrorMessage(dataEntity, confirmMessage);
                            continue;
                        }
                    }


                }


            }
        }
    }
}
