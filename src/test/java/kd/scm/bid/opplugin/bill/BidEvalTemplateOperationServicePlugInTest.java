/*
 * Tests the checks that submit applies to evaluation templates. The tests use sum and per-part
 * score types, standard-score and weight modes, and multi-part and commercial-only opening types.
 * `template` builds a bill from groups of rows, and `submit` runs the submit operation and returns
 * the error text. Each assertion then compares that text with the exact expected message, or with
 * "" when submit succeeds.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.opplugin.OpTestSupport;

class BidEvalTemplateOperationServicePlugInTest extends OpTestSupport {

    private static final String TMPL = "bid_bidevaltemplate";
    /**
     * Stored codes for the technical and commercial item types and for the multi-part opening
     * type, taken from the enums.
     */
    private static final String T = EvalItemType.TECHNICAL.getVal();
    private static final String C = EvalItemType.COMMERCIAL.getVal();
    private static final String MULTI = BidOpenTypeEnum.MULTI.getValue();

    /** One entry per array of rows; a row is type, item, score (or weight in weight mode). */
    private static DynamicObject template(ScoreType type, ScoreMode mode, String evalType, Object[]... entries) {
        DynamicObject tmpl = bill(TMPL, "billstatus", "A", "scoretype", type.getVal(), "scoremode", mode.getVal(),
                "evaltype", evalType);
        for (Object[] rows : entries) {
            DynamicObject entry = row(tmpl, "entryentity");
            // Steps by three, so every array must hold whole triples.
            for (int i = 0; i < rows.length; i += 3) {
                row(entry, "subentryentity", "type", rows[i], "item", rows[i + 1],
                        mode == ScoreMode.STANDARD ? "score" : "weight", new BigDecimal(rows[i + 2].toString()));
            }
        }
        return tmpl;
    }

    private static String submit(ScoreType type, ScoreMode mode, String evalType, Object[]... entries) {
        // Returns "" when the submit is accepted, as the business-type case relies on.
        return errors(run("submit", TMPL, template(type, mode, evalType, entries)));
    }

    /**
     * Keeps each group as its own array, so that several groups passed to `Object[]...` stay apart
     * as separate entries.
     */
    private static Object[] rows(Object... rows) {
        return rows;
    }

    @Test
    void submitsTemplateWhoseScoresMake100() {
        DynamicObject tmpl = template(ScoreType.SUM, ScoreMode.STANDARD, MULTI, rows(T, "quality", 60, C, "price", 40));

        OperationResult result = run("submit", TMPL, tmpl);

        assertTrue(result.isSuccess(), errors(result));
        // 60 + 40 = 100, so submit succeeds and the template moves from "A" to "B".
        assertEquals("B", stored(TMPL, tmpl).getString("billstatus"));
    }

    @Test
    void refusesEmptyPartsAndUnfilledRows() {
        assertEquals("评标项为空，不允许提交。", submit(ScoreType.SUM, ScoreMode.STANDARD, MULTI, rows()));
        // In per-part mode the second entry is read as the commercial part; an empty second group
        // is refused as an empty commercial section.
        assertEquals("商务标评标项为空，不允许提交。",
                submit(ScoreType.PART, ScoreMode.STANDARD, MULTI, rows(T, "quality", 100), rows()));
        // A blank type, an empty item and a zero score on row 1 each produce their own line, in
        // field order.
        assertEquals("请填写评标项区域的第1行“类别”字段。\n请填写评标项区域的第1行“评分项”字段。\n请填写评标项区域的第1行“标准分”字段。",
                submit(ScoreType.SUM, ScoreMode.STANDARD, MULTI, rows(" ", "", 0)));
        assertEquals("请填写评标项区域的第1行“所占权重”字段。",
                submit(ScoreType.SUM, ScoreMode.WEIGHT, MULTI, rows(T, "quality", 0)));
    }

    @Test
    void checksTotalsAndRequiredParts() {
        assertEquals("“标准分”合计行值必须等于100。",
                submit(ScoreType.SUM, ScoreMode.STANDARD, MULTI, rows(T, "quality", 60, C, "price", 30)));
        // Weights are fractions of 1 shown as percent: 0.6 + 0.3 = 0.9, not 100%.
        assertEquals("“所占权重”合计行值必须等于100%。",
                submit(ScoreType.SUM, ScoreMode.WEIGHT, MULTI, rows(T, "quality", 0.6, C, "price", 0.3)));
        assertEquals("评标项中必须存在技术标部分。",
                submit(ScoreType.SUM, ScoreMode.STANDARD, MULTI, rows(C, "price", 100)));
        // A commercial-only opening type accepts a template with no technical items.
        assertEquals("", submit(ScoreType.SUM, ScoreMode.STANDARD, BidOpenTypeEnum.BUSSINESS.getValue(),
                rows(C, "price", 100)));
        assertEquals("评标项中必须存在商务标部分。",
                submit(ScoreType.SUM, ScoreMode.WEIGHT, MULTI, rows(T, "quality", 1)));
        // In per-part mode each part must reach 100 by itself; technical items totalling 90 are
        // refused even though the commercial part is correct.
        assertEquals("技术标部分“标准分”合计行值必须等于100。",
                submit(ScoreType.PART, ScoreMode.STANDARD, MULTI, rows(T, "quality", 90), rows(C, "price", 100)));
        assertEquals("商务标部分“所占权重”合计行值必须等于100%。",
                submit(ScoreType.PART, ScoreMode.WEIGHT, MULTI, rows(T, "quality", 1), rows(C, "price", 0.5)));
    }
}
