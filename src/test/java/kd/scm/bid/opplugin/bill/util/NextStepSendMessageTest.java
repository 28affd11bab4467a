/*
 * Calls NextStepSendMessage directly with a project and the step just finished, and checks which
 * members are messaged for the step that follows. Each member's user is named after its business
 * code, so a list of receivers reads as codes. told makes one call, maps each sent message's user
 * ids back to those names and clears the sent list, so successive calls do not add up.
 */
package kd.scm.bid.opplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.opplugin.OpTestSupport;

/** The notice to the handlers of the next step, by the step that follows. */
class NextStepSendMessageTest extends OpTestSupport {

    private DynamicObject project;

    /** A project whose members each handle one business code. */
    @BeforeEach
    void setUpProject() {
        // All the following steps are switched on, and opening is split into two halves
        // (TECHBUSINESS).
        project = bill("bid_project", "entitytypeid", "bid_project", "name", "P1", "bidopentype", "TECHBUSINESS",
                "bidanswerquestion", true, "bidopen", true, "bidevaluation", true, "bidbustalk", true, "biddecision", true);
        // Seven members with codes 05, 06 and 11 to 15, one code each.
        for (String code : new String[] { "05", "06", "11", "12", "13", "14", "15" }) {
            row(project, "memberentity", "user", saved("bos_user", "name", code), "respbusiness", code);
        }
        store(project);
    }

    /** The business codes (user names) of the receivers of each message sent, cleared afterwards. */
    private List<List<String>> told(BidStepEnum step) {
        new NextStepSendMessage().nextStepSendMessage(project, step);
        List<List<String>> told = MessageCenterServiceHelper.getSentMessages().stream().map(MessageInfo::getUserIds)
                .map(ids -> ids.stream().map(id -> BusinessDataServiceHelper.loadSingle(id, "bos_user").getString("name")).toList())
                .toList();
        MessageCenterServiceHelper.clearSentMessages();
        return told;
    }

    @Test
    void openingIsToldForTheNotBegunOpeningOfTheFirstHalf() {
        // While the technical opening is in A nobody is told; once it is D, member 11 is, and the
        // business opening in D plays no part.
        saved("bid_bidopen", "bidproject", project, "billstatus", "D", "opentype", "BUSSINESS");
        DynamicObject technical = saved("bid_bidopen", "bidproject", project, "billstatus", "A", "opentype", "TECHNICAL");
        assertEquals(List.of(), told(BidStepEnum.BidAnswerQuestion));

        technical.set("billstatus", "D");
        store(technical);
        assertEquals(List.of(List.of("11")), told(BidStepEnum.BidAnswerQuestion));

        // project is changed in memory only, and told passes this same object, so no store is
        // needed; with a union opening and doc type BUSSINESS, member 06 is told.
        project.set("bidopentype", "UNIONOPEN");
        project.set("doctype", "BUSSINESS");
        assertEquals(List.of(List.of("06")), told(BidStepEnum.BidAnswerQuestion));
    }

    @Test
    void evaluationIsToldForTheLatestAuditedOpening() {
        // Of the two audited openings the business one has the later audit date (2,000,000 ms
        // against 1,000,000 ms), and the third has none.
        saved("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "auditdate", new Date(1_000_000L));
        saved("bid_bidopen", "bidproject", project, "opentype", "BUSSINESS", "auditdate", new Date(2_000_000L));
        saved("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL");

        assertEquals(List.of(List.of("14")), told(BidStepEnum.BidOpen));
    }

    @Test
    void publishingIsToldOnceItsBillExistsAndNegotiationAlongsideTheDecision() {
        project.set("bidpublish", true);
        // With bidpublish on but no publish bill, nothing is sent; once the bill exists, member 05
        // is told.
        assertEquals(List.of(), told(BidStepEnum.BidDocument));
        saved("bid_bidpublish", "bidproject", project);
        assertEquals(List.of(List.of("05")), told(BidStepEnum.BidDocument));

        // Finishing evaluation is expected to message member 15 alone.
        assertEquals(List.of(List.of("15")), told(BidStepEnum.BidEvaluation));
    }
}
