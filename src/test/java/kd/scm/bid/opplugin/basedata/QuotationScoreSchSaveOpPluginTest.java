/*
 * Drives the price scoring scheme save through its range text and its price difference rows. The
 * scheme helper sets the range-average base price only when a range is given, so the null-range
 * cases check the rows alone.
 */
package kd.scm.bid.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.common.enums.EvaluationBasePriceEnum;
import kd.scm.bid.opplugin.OpTestSupport;

class QuotationScoreSchSaveOpPluginTest extends OpTestSupport {

    private static final String SCH = "bid_quotationscoresch";

    private static OperationResult save(String range, int... startEnds) {
        return run("save", SCH, scheme(range, startEnds));
    }

    private static DynamicObject scheme(String range, int... startEnds) {
        DynamicObject sch = bill(SCH, "evaluationbaseprice", range == null ? "" : EvaluationBasePriceEnum.RANGEAVG.getValue(),
                "range", range);
        // Values are read two at a time, so 0, 5, 5, 10 becomes the rows 0 to 5 and 5 to 10.
        for (int i = 0; i < startEnds.length; i += 2) {
            row(sch, "scoringruleentry", "pricediffratiostart", new BigDecimal(startEnds[i]),
                    "pricediffratioend", new BigDecimal(startEnds[i + 1]));
        }
        return sch;
    }

    @Test
    void savesRangeAndTouchingPriceDiffRows() {
        // Rows that touch at 5 are accepted, so a shared bound does not count as overlap.
        DynamicObject sch = scheme("[ n-2 , n ]", 0, 5, 5, 10);
        OperationResult result = run("save", SCH, sch);

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject back = stored(SCH, sch);
        assertEquals("[ n-2 , n ]", back.getString("range"));
        assertEquals(2, back.getDynamicObjectCollection("scoringruleentry").size());
    }

    @Test
    void refusesBadRanges() {
        // Each case pairs a range with an expected message fragment. The rules tested are: two
        // bracketed parts, at most one n per part, n only as n minus an integer, plain parts as
        // positive integers, and a start no larger than the end.
        String[][] cases = {
            {"[1,2,3]", "范围区间格式不正确！"},
            {"1,2", "范围区间格式不正确！"},
            {"[,3]", "范围区间格式不正确！"},
            {"[3,]", "范围区间格式不正确！"},
            {"[nn,5]", "开始区间不允许录入多个'n'"},
            {"[n+1,5]", "开始区间不是'n-整数'"},
            {"[n--1,5]", "开始区间不是'n-整数'"},
            {"[a,5]", "开始区间非整数"},
            {"[0,5]", "开始区间非正整数"},
            {"[1,nn]", "结束区间不允许录入多个'n'"},
            {"[1,n+1]", "结束区间不是'n-整数'"},
            {"[1,n-a]", "结束区间不是'n-整数'"},
            {"[1,b]", "结束区间非整数"},
            {"[1,-5]", "结束区间非正整数"},
            {"[n,n-2]", "开始区间不允许大于结束区间"},
            {"[5,3]", "开始区间不允许大于结束区间"},
        };
        for (String[] c : cases) {
            OperationResult result = save(c[0]);
            assertFalse(result.isSuccess(), c[0]);
            assertTrue(errors(result).contains(c[1]), c[0] + ": " + errors(result));
        }
        // n-based bounds on both ends, and a plain start with an n end, are both accepted.
        assertTrue(save("[n-3,n-1]").isSuccess());
        assertTrue(save("[2,n]").isSuccess());
    }

    @Test
    void refusesReversedEqualAndOverlappingPriceDiffRows() {
        assertEquals("评分规则分录第2行价差比从（=>） 比价差比至（<）  大！", errors(save(null, 0, 5, 8, 6)));
        assertEquals("评分规则分录第1行价差比从（=>） 和价差比至（<） 相等！", errors(save(null, 3, 3)));
        // Rows 0 to 5 and 3 to 8 share the stretch from 3 to 5, so both rows are reported together
        // by their 1-based numbers.
        OperationResult overlap = save(null, 0, 5, 3, 8);
        assertFalse(overlap.isSuccess());
        assertEquals("评分规则分录第1行和第2行价差比区间存在重叠", errors(overlap));
    }
}
