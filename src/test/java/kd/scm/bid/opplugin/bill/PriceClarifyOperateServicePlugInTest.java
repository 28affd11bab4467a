/*
 * Checks the save operation of the price clarification bill: the checks on clarified supplier
 * rows, and the renewal of the project's decision bill when the linked evaluation is in "C". Each
 * test builds unsaved bills through clarify, which gives every bill its own evaluation and one
 * section "S1" with one supplier row.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class PriceClarifyOperateServicePlugInTest extends OpTestSupport {

    private static final String CLARIFY = "bid_priceclarify";

    /**
     * supplierRow holds name-value pairs for the single supplier row; the bill is returned
     * unsaved, so run performs its first save.
     */
    private DynamicObject clarify(DynamicObject project, String evalStatus, Object... supplierRow) {
        DynamicObject evaluation = saved("bid_bidevaluation", "bidproject", project, "billstatus", evalStatus);
        DynamicObject clarify = bill(CLARIFY, "bidevaluation", evaluation);
        row(row(clarify, "bidsection", "sectionname", "S1"), "bid_pricclarsuppdetail", supplierRow);
        return clarify;
    }

    @Test
    void saveRenewsTheUnstartedDecisionOfAnAuditedEvaluation() {
        DynamicObject project = saved("bid_project", "name", "P1", "biddecision", true);
        // With biddecision on and the evaluation in "C", saving replaces this decision: its id no
        // longer exists, and a decision in "D" is found for the project.
        DynamicObject oldDecision = saved("bid_decision", "bidproject", project, "billstatus", "D");
        DynamicObject clarify = clarify(project, "C", "isclarify", true, "clarifyprice", new BigDecimal("100"));
        assertTrue(run("save", CLARIFY, clarify).isSuccess());
        assertFalse(QueryServiceHelper.exists("bid_decision", new QFilter("id", "=", oldDecision.getPkValue()).toArray()));
        assertEquals("D", QueryServiceHelper.queryOne("bid_decision", "billstatus",
                new QFilter("bidproject", "=", project.getPkValue()).toArray()).getString("billstatus"));
    }

    @Test
    void clarifiedRowsNeedAPriceOrARate() {
        DynamicObject project = saved("bid_project", "name", "P1");
        // isclarify true without clarifyprice is refused for row 1, and a negative price without
        // tax is refused; isclarify false needs no price at all.
        assertTrue(errors(run("save", CLARIFY, clarify(project, "A", "isclarify", true)))
                .contains("供应商信息中第1行对应的“澄清报价”不能为空。"));
        assertTrue(errors(run("save", CLARIFY, clarify(project, "A", "isclarify", true, "clarifyprice", BigDecimal.ONE,
                "exctaxclarifyprice", new BigDecimal("-1")))).contains("供应商信息中第1行对应的“澄清报价（不含税）”不能为负数。"));
        assertTrue(run("save", CLARIFY, clarify(project, "A", "isclarify", false)).isSuccess());

        // A multi-section project with rate bidding also needs the rate, and the message names
        // section S1.
        DynamicObject multi = saved("bid_project", "name", "P2", "enablemultisection", true, "isratebidding", true);
        assertTrue(errors(run("save", CLARIFY, clarify(multi, "A", "isclarify", true, "clarifyprice", BigDecimal.ONE)))
                .contains("当前标段“S1”第1行对应的“费率”不能为空。"));
    }
}
