/*
 * Tests save, publish and cancel-publish of an expert invitation summary. Save claims every
 * extraction row for the summary. Publish creates one invitation bill per invite row and sets each
 * row's invite state to "1". Cancel deletes the invitations and sets the state to "0". The setup
 * builds a project, an audited bid opening and an extraction with experts E1 and E2. `summary`
 * adds one invite row for E1 only. The tests then check refusals for a past confirm time, a row
 * claimed by another summary, a started bid opening and an expert who has answered.
 */
package kd.scm.bid.opplugin.bill.bidassinvite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidAssInviteSumPublishOperationServicePluginTest extends OpTestSupport {

    private static final String SUM = "bid_bidassinvitesum";
    private static final String INVITE = "bid_bidassinvite";
    private static final String EXTRACT = "bid_proficient_extract";

    private DynamicObject expert;
    private DynamicObject bidOpen;
    private DynamicObject extract;

    @BeforeEach
    void extraction() {
        // The billno "P-1" and the place "Room 1" are expected to be copied onto the published
        // invitation.
        DynamicObject project = saved("bid_project", "billno", "P-1");
        bidOpen = saved("bid_bidopen", "billstatus", "C", "bidproject", project, "bidopenevaluatedplace", "Room 1");
        expert = saved("bid_proficient", "name", "E1");
        extract = bill(EXTRACT, "bidprojectname", project, "bidopenname", bidOpen);
        row(extract, "extractionresults", "proficient", expert);
        row(extract, "extractionresults", "proficient", saved("bid_proficient", "name", "E2"));
        store(extract);
    }

    private DynamicObject summary(long finishOffset) {
        // `finishOffset` is in milliseconds from now. 86,400,000 gives a confirm deadline one day
        // ahead, and -60,000 gives one a minute past.
        DynamicObject sum = bill(SUM, "name", "Invite", "linkexpertextract", extract, "publishstatus", "0",
                "surefinishtime", new Date(System.currentTimeMillis() + finishOffset));
        // Only E1 gets an invite row, so publishing yields one invitation even though the
        // extraction holds two experts.
        row(sum, "invitecontent_entry", "inviteexpert", expert, "invitecontent", "Please come");
        return sum;
    }

    /**
     * Loads every invitation bill linked to the summary's primary key. After a cancel this is
     * expected to be empty.
     */
    private static DynamicObject[] invites(DynamicObject sum) {
        return BusinessDataServiceHelper.load(INVITE, "*", new QFilter[] {new QFilter("bidassinvitesum", "=", sum.getPkValue())});
    }

    /**
     * Every extraction row, not just E1's, must point at the summary and carry the given invite
     * state.
     */
    private void assertRows(Object sumPk, String inviteState) {
        for (DynamicObject row : stored(EXTRACT, extract).getDynamicObjectCollection("extractionresults")) {
            assertEquals(sumPk, row.getDynamicObject("bidassinvite").getPkValue());
            assertEquals(inviteState, row.getString("bidevaluationinvite"));
        }
    }

    private DynamicObject published() {
        DynamicObject sum = summary(86_400_000L);
        assertTrue(run("save", SUM, sum).isSuccess());
        OperationResult publish = run("publish", SUM, stored(SUM, sum));
        assertTrue(publish.isSuccess(), errors(publish));
        return sum;
    }

    @Test
    void saveClaimsPublishInvitesCancelWithdraws() {
        DynamicObject sum = summary(86_400_000L);
        assertTrue(run("save", SUM, sum).isSuccess());
        // Save alone claims the rows but sets no invite state, so the state is still null.
        assertRows(sum.getPkValue(), null);

        assertTrue(run("publish", SUM, stored(SUM, sum)).isSuccess());
        DynamicObject[] invites = invites(sum);
        assertEquals(1, invites.length);
        assertEquals(expert.getPkValue(), invites[0].getDynamicObject("expertid").getPkValue());
        assertEquals("1", invites[0].getString("surestatus"));
        assertEquals("C", invites[0].getString("billstatus"));
        assertEquals("P-1", invites[0].getString("billno"));
        assertEquals("Room 1", invites[0].getString("startbidplace"));
        assertEquals("Please come", invites[0].getString("templatecontent"));
        assertEquals("1", stored(SUM, sum).getString("publishstatus"));
        assertRows(sum.getPkValue(), "1");

        OperationResult cancel = run("cancelpublish", SUM, stored(SUM, sum));
        assertTrue(cancel.isSuccess(), errors(cancel));
        assertEquals(0, invites(sum).length);
        assertEquals("0", stored(SUM, sum).getString("publishstatus"));
        // After cancel the rows still point at the summary, but their state is "0" and no
        // invitations remain.
        assertRows(sum.getPkValue(), "0");
    }

    @Test
    void saveRefusesPastDeadlineAndExpertOfAnotherSummary() {
        assertEquals("'邀请函截止确认时间'不能早于当前系统时间！", errors(run("save", SUM, summary(-60_000L))));

        // Row 0 is claimed by another saved summary, so a new summary over the same extraction is
        // refused.
        extract.getDynamicObjectCollection("extractionresults").get(0).set("bidassinvite", saved(SUM, "name", "Other"));
        store(extract);
        assertEquals("相关评标专家已被其他单据保存！", errors(run("save", SUM, summary(86_400_000L))));
    }

    @Test
    void cancelRefusedAfterExpertAnswersOrOnceBidOpened() {
        DynamicObject sum = published();
        // A bid opening in status "O" blocks cancel-publish.
        bidOpen.set("billstatus", "O");
        store(bidOpen);
        assertEquals("开标单是已开标或开标中状态不可撤销发布！", errors(run("cancelpublish", SUM, stored(SUM, sum))));

        assertTrue(run("surejoin", INVITE, invites(sum)[0]).isSuccess());
        // The bid opening is still "O" here, yet the answered-expert message is the one reported.
        // The invitation and the "1" publish status both survive.
        assertEquals("已有专家确认参加或者确认回避，不可撤销发布！", errors(run("cancelpublish", SUM, stored(SUM, sum))));
        assertEquals(1, invites(sum).length);
        assertEquals("1", stored(SUM, sum).getString("publishstatus"));
    }
}
