package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;

/**
 * The steps of a bid project and the bills they make for one another.
 * <p>
 * Order: BidProject, then {SupplierInvitation, BidDocument}, BidPublish, BidAnswerQuestion, BidOpen,
 * BidEvaluation, then {BidBustalk, BidDecision}; steps in braces run side by side. Clarificaiton runs
 * beside the chain from the project's audit until it is released: it is a next step of BidProject only,
 * after the chain's ones. BidBottomMake is no step of the chain (IBidBottomMakeService makes its bill).
 * A project has a step when its flag of that name is ticked ("supplierinvitation", "biddocument",
 * "bidpublish", "bidanswerquestion", "bidopen", "bidevaluation", "bidbustalk", "biddecision",
 * "clarificaiton"); getNextStep skips the steps it lacks and gives null when none follows.
 * <p>
 * The project's "currentstep" holds the names of the steps in progress, comma-wrapped, e.g.
 * ",BidDocument,Clarificaiton," (IBidProjectService.saveCurrentBidStep).
 * <p>
 * Next-step bills, the convention of every step service: createNextStep(project, step) makes, for each
 * step of getNextStep(project, step), the bill of that step (getBidStepService(step).createBill: form in
 * FORMS, entitytypeid, bidproject, org, createtime, billstatus DISBEGIN; the document, publish and opening by
 * their service's own factory), unless the project already has a bill of that
 * step that is not invalid, then saves those steps as the current ones. deleteNextStepUnStarted(project,
 * step) deletes the bills of those steps still DISBEGIN or SAVE and, when none of them had started, makes step
 * the current one again;
 * checkNextStepUnStarted(project, step) is true while none of them has gone further (invalid bills do not
 * count). createByLastStep(project, step) of a service makes its own bill again for the project.
 * The notice that a step is open goes to the project members handling it: sendMessageToStepMembers.
 */
public class BidStepInteractiveHelper {

    /**
     * Steps in chain order, grouped. getNextStep returns the ticked steps of the first later group
     * that has any.
     */
    private static final BidStepEnum[][] ORDER = {
            { BidStepEnum.BidProject },
            { BidStepEnum.SupplierInvitation, BidStepEnum.BidDocument },
            { BidStepEnum.BidPublish },
            { BidStepEnum.BidAnswerQuestion },
            { BidStepEnum.BidOpen },
            { BidStepEnum.BidEvaluation },
            { BidStepEnum.BidBustalk, BidStepEnum.BidDecision } };

    /**
     * FLAGS has no BidProject entry. getNextStep never reads ORDER[0], since it starts after the
     * step's own group.
     */
    private static final Map<BidStepEnum, String> FLAGS = new EnumMap<>(BidStepEnum.class);

    private static final Map<BidStepEnum, String> FORMS = new EnumMap<>(BidStepEnum.class);

    private static final String[] UNSTARTED = { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() };

    private static final String[] INVALID = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };

    static {
        FLAGS.put(BidStepEnum.SupplierInvitation, "supplierinvitation");
        FLAGS.put(BidStepEnum.BidDocument, "biddocument");
        FLAGS.put(BidStepEnum.BidPublish, "bidpublish");
        FLAGS.put(BidStepEnum.BidAnswerQuestion, "bidanswerquestion");
        FLAGS.put(BidStepEnum.BidOpen, "bidopen");
        FLAGS.put(BidStepEnum.BidEvaluation, "bidevaluation");
        FLAGS.put(BidStepEnum.BidBustalk, "bidbustalk");
        FLAGS.put(BidStepEnum.BidDecision, "biddecision");
        FLAGS.put(BidStepEnum.Clarificaiton, "clarificaiton");
        FORMS.put(BidStepEnum.SupplierInvitation, "supplierinvitation");
        FORMS.put(BidStepEnum.BidDocument, "biddocument_edit");
        FORMS.put(BidStepEnum.BidPublish, "bidpublish");
        FORMS.put(BidStepEnum.BidAnswerQuestion, "answerquestion");
        FORMS.put(BidStepEnum.BidOpen, "bidopen");
        FORMS.put(BidStepEnum.BidEvaluation, "bidevaluation");
        FORMS.put(BidStepEnum.BidBustalk, "bustalk");
        FORMS.put(BidStepEnum.BidDecision, "decision");
        FORMS.put(BidStepEnum.Clarificaiton, "clarificaiton");
    }

    /**
     * The steps that follow step in the project: the first group after it holding a step the project
     * has (only those), plus Clarificaiton after BidProject; null when none follows.
     */
    public static BidStepEnum[] getNextStep(DynamicObject project, BidStepEnum step) {
        // Clarificaiton is outside ORDER. Level 1 makes its next steps start at the BidPublish
        // group, as after {SupplierInvitation, BidDocument}. Any other step outside ORDER keeps -1
        // and gets no chain step.
        int level = BidStepEnum.Clarificaiton == step ? 1 : -1;
        for (int i = 0; i < ORDER.length; i++) {
            for (BidStepEnum s : ORDER[i]) {
                if (s == step) {
                    level = i;
                }
            }
        }
        List<BidStepEnum> steps = new ArrayList<>();
        // The loop stops at the first group where the project ticks any step, so unticked groups
        // are skipped. With "bidpublish" off, BidDocument is followed by BidAnswerQuestion.
        for (int i = level + 1; level >= 0 && i < ORDER.length && steps.isEmpty(); i++) {
            for (BidStepEnum s : ORDER[i]) {
                if (project.getBoolean(FLAGS.get(s))) {
                    steps.add(s);
                }
            }
        }
        // Clarificaiton comes after the chain steps, and only after BidProject.
        if (BidStepEnum.BidProject == step && project.getBoolean(FLAGS.get(BidStepEnum.Clarificaiton))) {
            steps.add(BidStepEnum.Clarificaiton);
        }
        return steps.isEmpty() ? null : steps.toArray(new BidStepEnum[0]);
    }

    /**
     * Makes the bills of the steps after step and saves those steps as the project's current ones.
     */
    public static void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepEnum[] steps = getNextStep(project, step);
        if (steps == null) {
            return;
        }
        for (BidStepEnum next : steps) {
            String formId = getFormId(next);
            // When a bill of the step that is not invalid already exists, none is made, so calling
            // again does not duplicate bills.
            QFilter liveFilter = new QFilter("bidproject", "=", project.getPkValue())
                    .and(new QFilter("billstatus", "not in", INVALID));
            if (QueryServiceHelper.exists(formId, liveFilter.toArray())) {
                continue;
            }
            if (BidStepEnum.BidDocument == next) {
                // the document's submit checks read its own "isseparatedoc", which createByLastStep copies
                new BidDocumentServiceImpl().createByLastStep(project, step);
                continue;
            }
            if (BidStepEnum.BidPublish == next) {
                // the publish's delete rebuilds only a bill of source "new", which createByLastStep gives
                new BidPublishServiceImpl().createByLastStep(project, step);
                continue;
            }
            if (BidStepEnum.BidOpen == next) {
                // the opening's plug-ins read its open type, sections and suppliers, which saveBidOpen gives
                new BidOpenServiceImpl().saveBidOpen(project.getLong("id"), false);
                continue;
            }
            // The remaining steps get the generic bill. The evaluation and the answering are then
            // filled in below.
            DynamicObject bill = getBidStepService(next).createBill(project);
            if (BidStepEnum.BidEvaluation == next) {
                // the evaluation's checks and audit read the opening it evaluates, as the online evaluations copy it
                DynamicObject[] opens = BusinessDataServiceHelper.load(getFormId(BidStepEnum.BidOpen),
                        "opentype,evaluatedmethod,supplierinvitationid", new QFilter[] { new QFilter("bidproject", "=",
                                project.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) },
                        "realbidopendate desc");
                // The newest opened opening (by real open date) is the one evaluated. With none,
                // the evaluation keeps what createBill gave it.
                if (opens.length > 0) {
                    bill.set("evaltype", opens[0].getString("opentype"));
                    bill.set("bidopenid", opens[0].getPkValue());
                    bill.set("evaluatedmethod", opens[0].get("evaluatedmethod"));
                    bill.set("supplierinvitationid", opens[0].get("supplierinvitationid"));
                    SaveServiceHelper.save(new DynamicObject[] { bill });
                }
            } else if (BidStepEnum.BidAnswerQuestion == next && BidStepEnum.BidPublish == step) {
                // the publish's confirm opens the answering until the deadline it gave the project, ended once passed
                Date deadline = project.getDate("answerquestiontime");
                bill.set("answerquestiondeadline", deadline);
                // A null deadline or one still ahead gives QUESTIONING. A passed one gives ENDED,
                // e.g. yesterday's deadline ends it at once.
                bill.set("billstatus", deadline == null || deadline.after(new Date()) ? BillStatusEnum.QUESTIONING.getVal()
                        : BillStatusEnum.ENDED.getVal());
                SaveServiceHelper.save(new DynamicObject[] { bill });
            }
        }
        // All next steps become current, including those whose bill already existed.
        new BidProjectServiceImpl().saveCurrentBidStep(project.getPkValue(), steps);
    }

    /**
     * Deletes the bills of the steps after step that have not started and, when none of them had started,
     * makes step current again.
     */
    public static void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        // Read before the deletes. The current step goes back to step only when none had started,
        // so a started next step stays current.
        boolean unStarted = checkNextStepUnStarted(project, step);
        BidStepEnum[] steps = getNextStep(project, step);
        for (int i = 0; steps != null && i < steps.length; i++) {
            // Only DISBEGIN and SAVE bills are deleted; started ones stay.
            DeleteServiceHelper.delete(getFormId(steps[i]), new QFilter("bidproject", "=", project.getPkValue())
                    .and(new QFilter("billstatus", "in", UNSTARTED)).toArray());
        }
        if (unStarted) {
            new BidProjectServiceImpl().saveCurrentBidStep(project.getPkValue(), step);
        }
    }

    /**
     * True while no bill of the steps after step has gone past not started (invalid ones aside).
     */
    public static boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepEnum[] steps = getNextStep(project, step);
        for (int i = 0; steps != null && i < steps.length; i++) {
            // Started means neither DISBEGIN/SAVE nor invalid. With no next step, the result is
            // true.
            QFilter startedFilter = new QFilter("bidproject", "=", project.getPkValue())
                    .and(new QFilter("billstatus", "not in", UNSTARTED))
                    .and(new QFilter("billstatus", "not in", INVALID));
            if (QueryServiceHelper.exists(getFormId(steps[i]), startedFilter.toArray())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the project's members whose business ("respbusiness", comma-joined RespBusiness codes)
     * holds one of the given codes that the step is open for them.
     */
    public static void sendMessageToStepMembers(DynamicObject project, BidStepEnum step, String... respBusiness) {
        // A LinkedHashSet keeps each user once, in member order, even when several codes match.
        Set<Long> receiveUserIds = new LinkedHashSet<>();
        for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
            // A member without business gives "null" through String.valueOf, which matches none of
            // the given codes unless one is "null".
            List<String> codes = List.of(String.valueOf(member.getString("respbusiness")).split(","));
            DynamicObject user = member.getDynamicObject("user");
            for (String code : respBusiness) {
                // Members without a user are skipped. The user's key must be a Long for the cast.
                if (user != null && codes.contains(code)) {
                    receiveUserIds.add((Long) user.getPkValue());
                }
            }
        }
        String projectName = project.getString("name");
        Map<String, Object> msgParam = new HashMap<>();
        msgParam.put("appId", "bid");
        msgParam.put("operation", step.name());
        msgParam.put("title", String.format(ResManager.loadKDString("招标环节提醒：%s", "BidStepInteractiveHelper_0",
                "scm-bid-business", new Object[0]), step.getAlias()));
        msgParam.put("content", String.format(ResManager.loadKDString("招标项目“%1$s”已进入“%2$s”环节，请及时处理。",
                "BidStepInteractiveHelper_1", "scm-bid-business", new Object[0]), projectName, step.getAlias()));
        msgParam.put("pkId", project.getPkValue());
        msgParam.put("formId", FormTypeConstants.getFormConstant("project", BidStepInteractiveHelper.class));
        msgParam.put("msgentity", "bid_project");
        msgParam.put("id", project.getPkValue());
        msgParam.put("tplScene", "bid_nextstep");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<>(receiveUserIds),
                MessageChannelUtil.getNotifyType("bid_nextstep", "bid_project"));
    }

    /**
     * True when the project has done with step: it does not have that step, or a bill of the step
     * (invalid ones aside) has been audited or gone further.
     */
    public static boolean checkStepComplete(Long projectId, BidStepEnum step) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,
                FormTypeConstants.getFormConstant("project", BidStepInteractiveHelper.class));
        // A project without the step counts as complete.
        if (!project.getBoolean(FLAGS.get(step))) {
            return true;
        }
        // Complete means a bill in none of these states: not started, submitted, auditing or
        // invalid. So audited or any later status counts.
        String[] unfinished = { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal(),
                BillStatusEnum.AUDITING.getVal(), BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };
        return QueryServiceHelper.exists(getFormId(step), new QFilter("bidproject", "=", projectId)
                .and(new QFilter("billstatus", "not in", unfinished)).toArray());
    }

    /**
     * The bill of the given step.
     */
    public static BidStepInteractiveServiceHelper getBidStepService(BidStepEnum step) {
        return new BidStepInteractiveServiceHelper(getFormId(step));
    }

    /**
     * Whether the project has the step (its flag of that name is ticked).
     */
    public static boolean checkContainStep(Long projectId, BidStepEnum step) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,
                FormTypeConstants.getFormConstant("project", BidStepInteractiveHelper.class), FLAGS.get(step));
        // A missing project counts as not having the step.
        return project != null && project.getBoolean(FLAGS.get(step));
    }

    private static String getFormId(BidStepEnum step) {
        // Only steps listed in FORMS have a form here.
        return FormTypeConstants.getFormConstant(FORMS.get(step), BidStepInteractiveHelper.class);
    }
}
