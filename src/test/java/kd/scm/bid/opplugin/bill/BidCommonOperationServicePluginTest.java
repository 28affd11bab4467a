/*
 * Runs the auditing operation on a stored online evaluation bill in the SUBMIT status and checks
 * that the stored status becomes AUDITING, using the values from BillStatusEnum.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.opplugin.OpTestSupport;

class BidCommonOperationServicePluginTest extends OpTestSupport {

    @Test
    void auditingMovesStoredBillToAuditing() {
        // Status values come from BillStatusEnum rather than literals.
        DynamicObject eval = saved("bid_onlinebideval", "billstatus", BillStatusEnum.SUBMIT.getVal());

        OperationResult result = run("auditing", "bid_onlinebideval", stored("bid_onlinebideval", eval));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals(BillStatusEnum.AUDITING.getVal(), stored("bid_onlinebideval", eval).getString("billstatus"));
    }
}
