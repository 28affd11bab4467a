/*
 * Checks price clarification bills on save and, after the save, refreshes the step that follows
 * bid evaluation. The validator walks every section of the bill and, within each section, every
 * supplier row marked as clarified. Rate-based projects need a non-zero rate; other projects need
 * a non-zero clarified price and a non-negative tax-excluded price. The project flags are reloaded
 * through IBidProjectService, and the post-save step goes through IBidEvaluationService using the
 * bid evaluation that the bill refers to.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class PriceClarifyOperateServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * The project service reloads the project flags inside the validator. The evaluation service
	 * checks and recreates the next step after save.
	 */
	protected IBidProjectService bidProjectService = new BidProjectServiceImpl();
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new Validator4PriceClarify());
	}

	private class Validator4PriceClarify extends AbstractValidator {

		@Override
		public void validate() {
			String key = this.getOperateKey();
			if (StringUtils.equals("save", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					// 保存时校验供应商的澄清信息
					DynamicObject bidevaluation = dataEntity.getDataEntity()
							.getDynamicObject("bidevaluation");
					DynamicObject bidProject = bidevaluation.getDynamicObject("bidproject");
					// The referenced project is reloaded with just id, enablemultisection and
					// isratebidding, since only those two flags steer the checks below.
					bidProject = PriceClarifyOperateServicePlugIn.this.bidProjectService.getBidProjectById(bidProject.getLong("id"),
							"id, enablemultisection, isratebidding");
					//是否支持多标段
					boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
					//是否需要费率
					boolean isratebidding = bidProject.getBoolean("isratebidding");
					//标段信息
					DynamicObjectCollection sectionColl = dataEntity.getDataEntity()
							.getDynamicObjectCollection("bidsection");
					for (int i = 0; i < sectionColl.size(); i++) {
						DynamicObject section = sectionColl.get(i);
						String sectionName = section.getString("sectionname");
						DynamicObjectCollection supplierColl = section
								.getDynamicObjectCollection("bid_pricclarsuppdetail");
						for (int j = 0; j < supplierColl.size(); j++) {
							DynamicObject supplier = supplierColl.get(j);
							boolean isClarify = supplier.getBoolean("isclarify");
							// Rows not marked as clarified are skipped, whatever values they hold.
							if (isClarify) {
								if (isratebidding) {
									BigDecimal rate = supplier.getBigDecimal("rate");
									// Null and zero both count as empty. A rate of 0.00 fails
									// because compareTo ignores scale, while a negative rate
									// passes this check.
									if(rate == null ||BigDecimal.ZERO.compareTo(rate) == 0) {
										// Multi-section projects name the section in the message.
										// Row numbers are one-based, so j = 0 is reported as row
										// 1.
										if (enableMultiSection) {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("当前标段“%1$s”第%2$s行对应的“费率”不能为空。",
															"PriceClarifyOperateServicePlugIn_18",
															"scm-bid-opplugin", new Object[0]), sectionName, String.valueOf(j + 1)));
										} else {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("供应商信息中第%s行对应的“费率”不能为空。",
															"PriceClarifyOperateServicePlugIn_19",
															"scm-bid-opplugin", new Object[0]), String.valueOf(j + 1)));
										}
									}
								}else {
									BigDecimal clarifyPrice = supplier.getBigDecimal("clarifyprice");
									supplier.getBigDecimal("clarifypricevat");
									BigDecimal excTaxClarifyPrice = supplier.getBigDecimal("exctaxclarifyprice");
									if(clarifyPrice == null ||BigDecimal.ZERO.compareTo(clarifyPrice) == 0 ) {
										if (enableMultiSection) {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("当前标段“%1$s”第%2$s行对应的“澄清报价”不能为空。",
															"PriceClarifyOperateServicePlugIn_20",
															"scm-bid-opplugin", new Object[0]), sectionName, String.valueOf(j + 1)));
										} else {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("供应商信息中第%s行对应的“澄清报价”不能为空。",
															"PriceClarifyOperateServicePlugIn_21",
															"scm-bid-opplugin", new Object[0]), String.valueOf(j + 1)));
										}

									}else if(excTaxClarifyPrice != null && BigDecimal.ZERO.compareTo(excTaxClarifyPrice) > 0 ) {
										if (enableMultiSection) {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("当前标段“%1$s”第%2$s行对应的“澄清报价（不含税）”不能为负数。",
															"PriceClarifyOperateServicePlugIn_22",
															"scm-bid-opplugin", new Object[0]), sectionName, String.valueOf(j + 1)));
										} else {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("供应商信息中第%s行对应的“澄清报价（不含税）”不能为负数。",
															"PriceClarifyOperateServicePlugIn_23",
															"scm-bid-opplugin", new Object[0]), String.valueOf(j + 1)));
										}
									}
								}

							}

						}
					}
				}

			}

		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		if ("save".equals(key)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntitie = dataEntities[i];
				DynamicObject bidevaluation = dataEntitie.getDynamicObject("bidevaluation");
				DynamicObject bidProject = bidevaluation.getDynamicObject("bidproject");
				String billstatus = bidevaluation.getString("billstatus");
				boolean nextStepUnStarted = bidEvaluationService.checkNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
				// The next step is deleted and created again only when the referenced bid
				// evaluation is audited and that step has not started. Saving a clarification
				// after the next step has begun leaves it untouched.
				if (nextStepUnStarted && BillStatusEnum.AUDITED.getVal().equals(billstatus)) {
					bidEvaluationService.deleteNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
					bidEvaluationService.createNextStep(bidProject, BidStepEnum.BidEvaluation);// 前往评标
				}
			}
		}

	}

}
