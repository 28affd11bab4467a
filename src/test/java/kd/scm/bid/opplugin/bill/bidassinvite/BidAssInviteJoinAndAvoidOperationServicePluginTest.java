/*
 * Tests an expert's reply to a review invitation. On save, an invitation message goes to the
 * expert's user. "surejoin" writes "2" into the invitation, marks the expert's extraction row as
 * joining, and notifies project members. "sureavoid" writes "3" and the avoid reason back to that
 * row and sends nothing. The setup links the invitation to a summary, the summary to an extraction
 * with two result rows, and the second row to the invited expert. The `result` helper reads those
 * rows from the stored extraction.
 */
package kd.scm.bid.opplugin.bill.bidassinvite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class BidAssInviteJoinAndAvoidOperationServicePluginTest extends OpTestSupport {

    private static final String INVITE = "bid_bidassinvite";

    private DynamicObject expertUser;
    private DynamicObject director;
    private DynamicObject extract;
    private DynamicObject invite;

    @BeforeEach
    void invitation() {
        expertUser = saved("bos_user", "name", "expert");
        director = saved("bos_user", "name", "director");
        DynamicObject expert = saved("bid_proficient", "name", "Li", "proficientname", expertUser);
        DynamicObject project = bill("bid_project", "name", "P");
        // The director's row carries the codes "03,06" and the current user's row only "03". The
        // join test expects only the director to be told.
        row(project, "memberentity", "user", director, "respbusiness", "03,06");
        row(project, "memberentity", "user", user, "respbusiness", "03");
        extract = bill("bid_proficient_extract");
        row(extract, "extractionresults", "proficient", saved("bid_proficient", "name", "Wang"));
        // The invited expert is added second, so `result(1)` is the expert's row and `result(0)`
        // (Wang) must stay untouched.
        row(extract, "extractionresults", "proficient", expert);
        store(extract);
        DynamicObject sum = saved("bid_bidassinvitesum", "linkexpertextract", extract);
        // The "name" field of the invitation holds the stored project, not a text.
        invite = bill(INVITE, "expertid", expert, "name", store(project), "bidassinvitesum", sum, "avoidreason", "busy");
    }

    @Test
    void saveInvitesTheExpertWhileMessagesAreOn() {
        // Three saves run here. The first has the message parameter on but no "msg_template"
        // record. The second runs after the template is saved. The third runs with the parameter
        // off. Exactly one message is expected, so a message needs both the parameter and the
        // template.
        SystemParamServiceHelper.setSystemParameter("bid", "msg", true);
        assertTrue(run("save", INVITE, invite).isSuccess());
        saved("msg_template", "tplscene", "BIDASSINVITE_center", "msgentity", INVITE, "notifytype", "message");

        assertTrue(run("save", INVITE, invite).isSuccess());
        SystemParamServiceHelper.setSystemParameter("bid", "msg", false);
        assertTrue(run("save", INVITE, stored(INVITE, invite)).isSuccess());

        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(List.of(expertUser.getPkValue()), sent.get(0).getUserIds());
        assertEquals("BIDASSINVITE_center", sent.get(0).getTplScene());
        // The content URL is built from the form id and the invitation's primary key, plus the
        // "bid" app id.
        assertEquals("http://localhost/index.html?formId=bid_bidassinvite&pkId=" + invite.getPkValue() + "&checkRightAppId=bid",
                sent.get(0).getContentUrl());
    }

    @Test
    void sureJoinWritesBackAndTellsTheResponsibleMembers() {
        store(invite);

        assertTrue(run("surejoin", INVITE, invite).isSuccess());

        assertEquals("2", stored(INVITE, invite).getString("surestatus"));
        // After joining, the expert's row is marked as joining with receipt "2". Wang's row keeps
        // a null receipt.
        DynamicObject result = result(1);
        assertTrue(result.getBoolean("isjoinbidevaluation"));
        assertEquals("2", result.getString("invitereceipt"));
        assertNull(result(0).get("invitereceipt"));
        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
        assertEquals(List.of(director.getPkValue()), message.getUserIds());
        assertEquals("surejoinInvite_bid", message.getTplScene());
        // The join notice to members carries no content URL, unlike the invitation message sent on
        // save.
        assertNull(message.getContentUrl());
    }

    @Test
    void sureAvoidWritesBackTheAvoidanceAndReason() {
        store(invite);

        assertTrue(run("sureavoid", INVITE, invite).isSuccess());

        assertEquals("3", stored(INVITE, invite).getString("surestatus"));
        assertFalse(result(1).getBoolean("isjoinbidevaluation"));
        assertEquals("3", result(1).getString("invitereceipt"));
        assertEquals("busy", result(1).getString("avoidreason"));
        // Avoiding sends no message at all.
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
    }

    /**
     * Reads the stored extraction and returns its result row at `index`. 0 is Wang and 1 is the
     * invited expert.
     */
    private DynamicObject result(int index) {
        return stored("bid_proficient_extract", extract).getDynamicObjectCollection("extractionresults").get(index);
    }
}
