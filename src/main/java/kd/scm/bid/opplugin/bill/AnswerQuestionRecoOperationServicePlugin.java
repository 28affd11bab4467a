/*
 * Handles operations on the bid answer-question record bill. The validator runs first. On save or
 * submit it rejects a theme already used by another record of the same entity type in the same bid
 * project. On submit for a non-private project it also requires the supplier question list. On
 * delete it blocks bills in status "A" whose list holds an entry flagged isfromten. On unaudit it
 * blocks when the project's answer-question bill is complete. Inside the transaction, audit copies
 * the audit date into answerquestiontime, unaudit clears it, and delete calls the service's
 * updateAnswerCount with "delone". After save or submit commits, the count update is called with
 * "addone".
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/** 招标答疑记录操作插件
 */
public class AnswerQuestionRecoOperationServicePlugin extends AbstractOperationServicePlugIn {

    protected IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator and transaction handlers read the project, the theme and the answer time,
        // so these fields are loaded up front.
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("bidanswerquestiontheme");
        e.getFieldKeys().add("answerquestiontime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 业务校验
        e.addValidator(new ValidatorForAnswerQuestion());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(StringUtils.equals("audit", key)){
            for(DynamicObject dataEntity:dataEntities){
                // The answer time is taken from the bill's audit date, so it only carries a value
                // while the record is audited; unaudit below resets it to null.
                dataEntity.set("answerquestiontime", dataEntity.getDate("auditdate"));
            }
        } else if(StringUtils.equals("unaudit", key)){
            for(DynamicObject dataEntity:dataEntities){
                dataEntity.set("answerquestiontime", null);
            }
        }
        // This is a separate if rather than an else-if, but the operation keys are distinct, so at
        // most one of these blocks runs per call.
        if(StringUtils.equals("delete", key)){
            for(DynamicObject dataEntity:dataEntities){
                // The count update is called once per deleted record, before the deletion commits,
                // with its project and the third argument fixed to false.
                service.updateAnswerCount(dataEntity.getDynamicObject("bidproject"), "delone", false);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(StringUtils.equals("save", key) || StringUtils.equals("submit", key)){
            for(DynamicObject dataEntity:dataEntities){
                // getFromDatabase is false for a record being stored for the first time and true
                // for one that already existed. The flag is passed along with "addone" so the
                // service gets both cases.
                boolean isOld = dataEntity.getDataEntityState().getFromDatabase();
                service.updateAnswerCount(dataEntity.getDynamicObject("bidproject"), "addone", isOld);
            }
        }
    }


    /**
     * Checks differ by operation key: save/submit, delete and unaudit each have their own block,
     * and any other key adds no errors.
     */
    private static class ValidatorForAnswerQuestion extends AbstractValidator {
        public void validate() {
            String key = getOperateKey();
            ExtendedDataEntity[] dataEntities = getDataEntities();
            if(StringUtils.equals("save", key)|| "submit".equals(key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The multilingual theme is compared through its toString form.
                    QFilter qFilter = new QFilter("bidanswerquestiontheme", "=", ((ILocaleString) dataEntity.getValue("bidanswerquestiontheme")).toString());
                    MainEntityType type = (MainEntityType) dataEntity.getDataEntity().getDataEntityType();
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObject bidProject = data.getDynamicObject("bidproject");
                    qFilter.and(new QFilter("entitytypeid", "=", type.getName()));
                    // Excluding the record's own primary key keeps a re-save of an unchanged
                    // record from matching itself.
                    qFilter.and(new QFilter("id", "!=", dataEntity.getBillPkId()));
                    // Restricting to the same bid project means the same theme may be reused in
                    // other projects. Example: records A and B in project P both titled "T" makes
                    // saving B fail, while a record in project Q titled "T" passes.
                    qFilter.and(new QFilter("bidproject.id", "=", bidProject.getPkValue()));
                    // The project's private-reply flag only affects the submit check below; save
                    // never looks at it.
                    boolean privatizationReplyFlag = bidProject.getBoolean("privatizationreplyflag");
                    DynamicObjectCollection colls = QueryServiceHelper.query(type.getName(), "id", new QFilter[]{qFilter});
                    if (colls.size() > 0) {
                        ILocaleString nameLocal = ((ILocaleString) dataEntity.getValue("bidanswerquestiontheme"));
                        addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("组合字段唯一性校验：“招标答疑主题”字段值“%s”重复。","AnswerQuestionRecoOperationServicePlugin_7","scm-bid-opplugin",new Object[0]) , nameLocal.toString()));
                    }
                    // The supplier list is only required on submit, so a draft can be saved with
                    // an empty list.
                    if ("submit".equals(key) && !privatizationReplyFlag) {
                        //非私有则要求投标单位列表填入的供应商答疑信息不为空（如果来自报名单，则为带出答疑确认变更后的投标单位列表）。私有则不要求。
                        DynamicObjectCollection bidAnswerquestionsList = (DynamicObjectCollection)dataEntity.getValue("bid_answerquestions_list");
                        // A missing collection and an empty one are both rejected.
                        if (bidAnswerquestionsList == null || bidAnswerquestionsList.size() == 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("供应商提疑列表不允许为空。","AnswerQuestionRecoOperationServicePlugin_8","scm-bid-opplugin",new Object[0]));
                        }
                    }
                }
            }
            //【投标单位】列表存在来自【答疑确认】的单据，则【删除】操作提示：“存在供应商在线答疑信息。";
            if(StringUtils.equals("delete", key)){
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject answer = dataEntity.getDataEntity();
                    // The record is reloaded from the database by primary key, so the checks use
                    // its stored status and list rather than the in-memory entity.
                    MainEntityType type = EntityMetadataCache.getDataEntityType("bid_answerquestion_reco");
                    DynamicObject answerQuestion = BusinessDataServiceHelper.loadSingle(answer.getPkValue(), type);
                    Object billStatus = answerQuestion.get("billstatus");
                    // Only records whose stored status equals "A" are checked; any other status
                    // passes deletion validation here.
                    if(billStatus.equals("A")){
                        DynamicObjectCollection answerQuestionsList = answerQuestion.getDynamicObjectCollection("bid_answerquestions_list");
                        for(int j = 0; j < answerQuestionsList.size();j++){
                            Boolean isFromTen = answerQuestionsList.get(j).getBoolean("isfromten");
                            // The first entry flagged isfromten adds the error and breaks, so each
                            // bill gets at most one such message.
                            if(isFromTen){
                                addErrorMessage(dataEntity, ResManager.loadKDString("存在供应商在线答疑信息。","AnswerQuestionRecoOperationServicePlugin_9","scm-bid-opplugin",new Object[0]));
                                break;
                            }
                        }
                    }
                }
            }
            //若单据状态为“已确认答疑完成”，则反审核时提示：“已确认答疑完成，不允许反审核。”
            if(StringUtils.equals("unaudit", key)){
                for(ExtendedDataEntity dataEntity:dataEntities){
                    DynamicObject answer = dataEntity.getDataEntity();
                    EntityMetadataCache.getDataEntityType("bid_answerquestion");
                    // The project's answer-question bill is found by the record's bidproject.id,
                    // parsed from its string form to a long, and only billstatus is loaded.
                    DynamicObject answerQuestion = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()),
                            "billstatus", new QFilter[]{new QFilter("bidproject.id","=",Long.parseLong(answer.getString("bidproject.id")))});
                    Object billStatus = answerQuestion.get("billstatus");
                    // Unaudit is refused once the project's answer-question bill has reached the
                    // completed status set by the "complete" operation.
                    if(billStatus.equals(BillStatusEnum.COMPLETE.getVal())){
                        addErrorMessage(dataEntity, ResManager.loadKDString("已确认答疑完成，不允许反审核。","AnswerQuestionRecoOperationServicePlugin_10","scm-bid-opplugin",new Object[0]));
                        continue;
                    }
                }
            }
        }

    }
}
