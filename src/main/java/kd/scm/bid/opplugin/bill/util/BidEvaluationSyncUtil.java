/*
 * Declares an empty class with no fields or methods.
 */
package kd.scm.bid.opplugin.bill.util;

public class BidEvaluationSyncUtil {
}
