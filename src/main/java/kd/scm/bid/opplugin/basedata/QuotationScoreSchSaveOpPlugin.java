/*
 * Validates quotation scoring schemes on save. Field keys for the base price type, the range text
 * and the scoring rule entries are loaded up front so the validator can read them. A nested
 * validator then runs two checks per record. The range check applies only when the base price type
 * is the range-average value, and it parses text such as [n-2,n] or [1,5]. The price-difference
 * check rejects rows whose start is not below their end, then compares every pair of rows for
 * overlapping intervals; format problems become validation messages, while an overlap throws a
 * business exception instead.
 */
package kd.scm.bid.opplugin.basedata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.scm.bid.common.enums.EvaluationBasePriceEnum;

/**
 * 报价评分表单保存操作插件
 */
public class QuotationScoreSchSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// These keys are requested so that the data entities handed to the validator include the
		// fields read by checkRange and checkPriceDiff.
		e.getFieldKeys().add("evaluationbaseprice");
		e.getFieldKeys().add("range");
		e.getFieldKeys().add("scoringruleentry");
		e.getFieldKeys().add("pricediffratiostart");
		e.getFieldKeys().add("pricediffratioend");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is an inner class instance, so it can call the outer plugin's isInteger
		// and isPositiveInteger helpers.
		e.addValidator(new SaveValidator());
	}

	protected class SaveValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity billData : dataEntities) {
				// Both checks run for each record; a failure in checkRange does not skip
				// checkPriceDiff.
				checkRange(this, billData);
				checkPriceDiff(this, billData);
			}
		}

		// 检查评分规则分录中价差比没有数据重叠
		protected void checkPriceDiff(SaveValidator saveValidator, ExtendedDataEntity data) {
			// Maps each 1-based row number to a start+end string, which is parsed back into
			// BigDecimal values for the pairwise overlap test.
			Map<Integer, String> rangeMap = new HashMap<>(16);
			DynamicObject info = data.getDataEntity();
			DynamicObjectCollection scoringRule_DOC = info.getDynamicObjectCollection("scoringruleentry");
			for (int i = 0; i < scoringRule_DOC.size(); i++) {
				DynamicObject scoringRule_DO = scoringRule_DOC.get(i);
				BigDecimal priceDifStart = scoringRule_DO.getBigDecimal("pricediffratiostart");// 开始
				BigDecimal priceDifEnd = scoringRule_DO.getBigDecimal("pricediffratioend");// 结束
				BigDecimal resourceValue = priceDifEnd.subtract(priceDifStart);
				// 值1 比 值2 大 1 ，等 0， 小 -1
				if (priceDifStart.compareTo(priceDifEnd) > 0) {
					// A start above the end, e.g. 0.3 to 0.1 on row 2, reports row 2 and returns
					// at once, so later rows and the overlap test are skipped for this record.
					String msg = String.format(ResManager.loadKDString(
									"评分规则分录第%s行价差比从（=>） 比价差比至（<）  大！",
									"QuotationScoreSchSaveOpPlugin_0", "scm-bid-opplugin",
									new Object[0]),
							i + 1);
					saveValidator.addErrorMessage(data, msg);
					return;
				} else if (priceDifStart.compareTo(priceDifEnd) == 0) {
					// An interval with equal bounds, e.g. 0.1 to 0.1, is also rejected and ends
					// the check for this record.
					String msg = String.format(ResManager.loadKDString(
									"评分规则分录第%s行价差比从（=>） 和价差比至（<） 相等！",
									"QuotationScoreSchSaveOpPlugin_1", "scm-bid-opplugin",
									new Object[0]),
							i + 1);
					saveValidator.addErrorMessage(data, msg);
					return;
				}
				// Start and end are joined with '+' here and later split back at the first '+'.
				String value = priceDifStart + "+" + priceDifEnd;
				rangeMap.put(i + 1, value);
			}
			// Every ordered pair of distinct rows is compared, so each pair is tested in both
			// directions.
			for (Map.Entry<Integer, String> entry1 : rangeMap.entrySet()) {
				String value1 = entry1.getValue();
				BigDecimal priceDifStart1 = new BigDecimal(StringUtils.substringBefore(value1, "+"));
				BigDecimal priceDifEnd1 = new BigDecimal(StringUtils.substringAfter(value1, "+"));

				Iterator<Map.Entry<Integer, String>> it2 = rangeMap.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<Integer, String> entry2 = it2.next();
					String value2 = entry2.getValue();
					BigDecimal priceDifStart2 = new BigDecimal(StringUtils.substringBefore(value2, "+"));
					BigDecimal priceDifEnd2 = new BigDecimal(StringUtils.substringAfter(value2, "+"));
					// Two rows overlap if the other row starts inside [start1, end1) or ends
					// strictly inside (start1, end1). For example, rows 0-0.1 and 0.05-0.2 fail
					// because 0.05 lies in [0, 0.1), while 0-0.1 and 0.1-0.2 pass because the
					// intervals only touch.
					if (!entry1.getKey().equals(entry2.getKey())) {
						// 存在重叠区间
						if (priceDifStart2.compareTo(priceDifStart1) >= 0 &&
								priceDifStart2.compareTo(priceDifEnd1) < 0) {
							// Unlike the per-row checks, an overlap throws instead of adding a
							// message, which aborts validation of this record and any remaining
							// records.
							throw new KDBizException(String.format(ResManager.loadKDString(
									"评分规则分录第%1$s行和第%2$s行价差比区间存在重叠", "QuotationScoreSchSaveOpPlugin_2",
									"scm-bid-opplugin",
									new Object[0]),
									entry1.getKey(), entry2.getKey()));
						}
						if (priceDifEnd2.compareTo(priceDifStart1) > 0 &&
								priceDifEnd2.compareTo(priceDifEnd1) < 0) {
							throw new KDBizException(String.format(ResManager.loadKDString(
									"评分规则分录第%1$s行和第%2$s行价差比区间存在重叠", "QuotationScoreSchSaveOpPlugin_2",
									"scm-bid-opplugin",
									new Object[0]),
									entry1.getKey(), entry2.getKey()));
						}
					}
				}

			}
		}

		/**
		 * Validates the range text only for the range-average base price type; other types skip
		 * this check entirely. After spaces are stripped, the text must be a bracketed pair with
		 * exactly one comma, and each bound must be a positive integer, a bare n, or n followed by
		 * a minus sign and an integer.
		 */
		protected void checkRange(SaveValidator saveValidator, ExtendedDataEntity data) {
			DynamicObject info = data.getDataEntity();
			String evaluationbaseprice = info.getString("evaluationbaseprice");
			if (EvaluationBasePriceEnum.RANGEAVG.getValue().equals(evaluationbaseprice)) {
				String range = info.getString("range");
				range = range.replaceAll(" ", "");
				// An index of 0 or below rejects both a missing comma and a comma in first
				// position; differing first and last indexes reject more than one comma.
				if ((range.indexOf(',') <= 0) || (range.indexOf(',') != range.lastIndexOf(','))) {
					saveValidator.addErrorMessage(data, ResManager.loadKDString(
							"范围区间格式不正确！", "QuotationScoreSchSaveOpPlugin_3", "scm-bid-opplugin",
							new Object[0]));
					return;
				}
				// Both brackets are required, e.g. [1,5] passes while (1,5] is rejected.
				if (!(range.startsWith("[") && range.endsWith("]"))) {
					saveValidator.addErrorMessage(data, ResManager.loadKDString(
							"范围区间格式不正确！", "QuotationScoreSchSaveOpPlugin_3", "scm-bid-opplugin",
							new Object[0]));
					return;
				}

				// Strips the leading '[' and the trailing ']', turning [n-2,n] into n-2,n.
				range = range.replaceFirst("\\[", "");
				range = range.substring(0, range.length() - 1);
				String[] strs = range.split(",");
				// split drops trailing empty strings, so [1,] yields a single element and is
				// caught here.
				if (strs.length != 2) {
					saveValidator.addErrorMessage(data, ResManager.loadKDString(
							"范围区间格式不正确！", "QuotationScoreSchSaveOpPlugin_3", "scm-bid-opplugin",
							new Object[0]));
					return;
				}
				String start = strs[0];
				String end = strs[1];

				// A leading comma leaves an empty start, e.g. [,5] gives an empty string and 5,
				// which is rejected here.
				if (kd.bos.util.StringUtils.isEmpty(start)
						|| kd.bos.util.StringUtils.isEmpty(end)) {
					saveValidator.addErrorMessage(data, ResManager.loadKDString(
							"范围区间格式不正确！", "QuotationScoreSchSaveOpPlugin_3", "scm-bid-opplugin",
							new Object[0]));
					return;
				}

				// Errors for start and end accumulate independently; the ordering check runs only
				// if both bounds are well formed.
				boolean isCheckPassed = true;
				// A bound containing n must be exactly n or n- followed by an integer; e.g. n-2
				// passes, while n+2 and 2n fail.
				if (start.contains("n")) {
					if (start.indexOf('n') != start.lastIndexOf('n')) {
						isCheckPassed = false;
						saveValidator.addErrorMessage(data, ResManager.loadKDString(
								"范围区间格式不正确，开始区间不允许录入多个'n'！",
								"QuotationScoreSchSaveOpPlugin_4", "scm-bid-opplugin",
								new Object[0]));
					} else if (!"n".equals(start)) {
						if (!start.startsWith("n-")) {
							isCheckPassed = false;
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,开始区间不是'n-整数'！",
									"QuotationScoreSchSaveOpPlugin_5", "scm-bid-opplugin",
									new Object[0]));
						} else {
							// Removing the n leaves -2 for n-2, which parses as an integer; n--2
							// leaves --2 and fails.
							String str = start.replaceFirst("n", "");
							if (!isInteger(str)) {
								isCheckPassed = false;
								saveValidator
										.addErrorMessage(data, ResManager.loadKDString(
												"范围区间格式不正确,开始区间不是'n-整数'！",
												"QuotationScoreSchSaveOpPlugin_5", "scm-bid-opplugin",
												new Object[0]));
							}
						}
					}
				} else {
					// A plain bound must parse as an int and be above zero, so 0, -1 and values
					// beyond the int range are rejected.
					if (!isInteger(start)) {
						isCheckPassed = false;
						saveValidator.addErrorMessage(data, ResManager.loadKDString(
								"范围区间格式不正确,开始区间非整数！",
								"QuotationScoreSchSaveOpPlugin_6", "scm-bid-opplugin",
								new Object[0]));
					} else {
						if (!isPositiveInteger(start)) {
							isCheckPassed = false;
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,开始区间非正整数！",
									"QuotationScoreSchSaveOpPlugin_7", "scm-bid-opplugin",
									new Object[0]));
						}
					}
				}

				// The end bound follows the same rules as the start bound, with its own messages.
				if (end.contains("n")) {
					if (end.indexOf('n') != end.lastIndexOf('n')) {
						isCheckPassed = false;
						saveValidator.addErrorMessage(data, ResManager.loadKDString(
								"范围区间格式不正确，结束区间不允许录入多个'n'！",
								"QuotationScoreSchSaveOpPlugin_8", "scm-bid-opplugin",
								new Object[0]));
					} else if (!"n".equals(end)) {
						if (!end.startsWith("n-")) {
							isCheckPassed = false;
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,结束区间不是'n-整数'！",
									"QuotationScoreSchSaveOpPlugin_9", "scm-bid-opplugin",
									new Object[0]));
						} else {
							String str = end.replaceFirst("n", "");
							if (!isInteger(str)) {
								isCheckPassed = false;
								saveValidator
										.addErrorMessage(data, ResManager.loadKDString(
												"范围区间格式不正确,结束区间不是'n-整数'！",
												"QuotationScoreSchSaveOpPlugin_9", "scm-bid-opplugin",
												new Object[0]));
							}
						}
					}
				} else {
					if (!isInteger(end)) {
						isCheckPassed = false;
						saveValidator.addErrorMessage(data, ResManager.loadKDString(
								"范围区间格式不正确,结束区间非整数！",
								"QuotationScoreSchSaveOpPlugin_10", "scm-bid-opplugin",
								new Object[0]));
					} else {
						if (!isPositiveInteger(end)) {
							isCheckPassed = false;
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,结束区间非正整数！",
									"QuotationScoreSchSaveOpPlugin_11", "scm-bid-opplugin",
									new Object[0]));
						}
					}
				}

				if (isCheckPassed) {
					if (start.contains("n") && end.contains("n")) {
						// For two n-based bounds, the n is removed and a bare n counts as 0. For
						// example, [n-1,n-3] compares -1 with -3 and is rejected, while [n-3,n]
						// compares -3 with 0 and passes.
						int start_int = "n".equals(start) ? 0 : Integer.parseInt(start.replace("n", ""));
						int end_int = "n".equals(end) ? 0 : Integer.parseInt(end.replace("n", ""));
						if (start_int > end_int) {
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,开始区间不允许大于结束区间！",
									"QuotationScoreSchSaveOpPlugin_12", "scm-bid-opplugin",
									new Object[0]));
						}
					}
					// When exactly one bound uses n, neither branch applies and no ordering check
					// is made.
					if (!(start.contains("n") || end.contains("n"))) {
						// Both bounds are plain positive integers here, e.g. [5,3] is rejected and
						// [3,3] is accepted.
						int start_int = Integer.parseInt(start);
						int end_int = Integer.parseInt(end);
						if (start_int > end_int) {
							saveValidator.addErrorMessage(data, ResManager.loadKDString(
									"范围区间格式不正确,开始区间不允许大于结束区间！",
									"QuotationScoreSchSaveOpPlugin_12", "scm-bid-opplugin",
									new Object[0]));
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts any string that Integer.parseInt accepts, including a leading sign; null and empty
	 * strings give false.
	 */
	protected boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True only for values from 1 to Integer.MAX_VALUE; zero, negatives and unparsable text give
	 * false.
	 */
	protected boolean isPositiveInteger(String str) {
		try {
			int i = Integer.parseInt(str);
			if (i > 0) {
				return true;
			}
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
