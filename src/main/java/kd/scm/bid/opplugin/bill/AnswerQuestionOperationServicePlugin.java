/*
 * Finishes the online Q&A bill. On the "complete" operation, each selected bill gets the actual
 * answer time, completed status and modifier/auditor details, and is saved. Then the bid project's
 * flow moves on. What happens next depends on two things: whether the project's bid mode includes
 * bid opening, and whether a bid-open bill already exists for the project. If opening is not part
 * of the mode, or no bid-open bill exists yet, the answer-question service creates the next step.
 * Otherwise the project's current step is set to BidOpen and saved directly.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 在线答疑完成操作
 */
public class AnswerQuestionOperationServicePlugin extends AbstractOperationServicePlugIn {
    private static final String OPERATION_COMPLETE = "complete";
    private IBidProjectService projectService = new BidProjectServiceImpl();
    private IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field read or written in beginOperationTransaction, including bidproject.id used
        // to find the project, is listed here so it is loaded into the data entities passed to the
        // transaction.
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("realanswertime");
        e.getFieldKeys().add("answerquestiondeadline");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bidproject.id");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        // Only the "complete" key triggers any work; other operations bound to this plugin pass
        // through unchanged.
        if (StringUtils.equals(key, OPERATION_COMPLETE)) {
            for (DynamicObject data : datas) {
                RequestContext request = RequestContext.get();
                Long projectId = data.getLong("bidproject.id");
                // 记录实际答疑时间
                Date date = new Date();
                data.set("realanswertime", date);
                //单据状态【完成】
                data.set("billstatus", BillStatusEnum.COMPLETE.getVal());
                // 审核人、修改人等信息记录
                data.set("modifytime", new Date());
                // The current user becomes both modifier and auditor, so completing the bill
                // doubles as its audit record.
                data.set("modifier", request.getUserId());
                data.set("auditor", request.getUserId());
                data.set("auditdate", new Date());
                // Each bill is saved on its own, inside the loop, before its project is looked up,
                // so its completed status is written before the flow logic for that bill runs.
                SaveServiceHelper.save(new DynamicObject[]{data});
                // 创建下一步流程
                DynamicObject project = projectService.getBidProjectAllById(projectId);
                DynamicObject bidmode = (DynamicObject) project.get("bidmode");
                // The three conditions below are mutually exclusive and cover every case, so
                // exactly one branch runs per bill.
                Boolean isBidOpen = bidmode.getBoolean("bidopen");
                //开标单
                DynamicObject bidOpen = bidOpenService.getBidOpenByProjectId(projectId);
                //开标流程且未进行开标(先有在线答疑再有开标流程)
                if(isBidOpen && bidOpen == null){
                    // Opening belongs to the mode but has not happened yet, so the normal next
                    // step after answering questions is created.
                    service.createNextStep(project, BidStepEnum.BidAnswerQuestion);
                }
                //开标流程且已进行开标(先有开标流程再有在线答疑)
                if(isBidOpen && bidOpen != null){
                    // A bid-open bill already exists, so no step is created; the project's current
                    // step is pointed at BidOpen and the project saved directly.
                    project.set("currentstep","BidOpen");
                    SaveServiceHelper.save(new DynamicObject[] {project});
                }
                //非开标流程
                if(!isBidOpen){
                    service.createNextStep(project, BidStepEnum.BidAnswerQuestion);
                }
            }
        }
    }
}
