/*
 * Validates and carries out the operations on an online bid evaluation bill. onPreparePropertys
 * loads the fields that the later hooks read. The inner validator then rejects save, submit,
 * audit, unaudit or unsubmit while related bills of the same bid project or bid opening are
 * unfinished or in the wrong status. The transaction hooks act on the bills that pass: submit
 * stamps the evaluation date, delete removes the bill's detail rows before handing the project to
 * the evaluation service, and audit and unaudit write or remove the evaluation scores on the
 * supplier summary.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

public class OnlineBidEvalOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * The validator reaches this service through the outer instance, and the transaction hooks
	 * also use it. It loads bills by id, answers whether the next evaluation step has started, and
	 * maintains the supplier score summary.
	 */
	protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Only the keys listed here are loaded into the operation's data entities. The validator
		// reads evaluatedmethod, bidopenid, supplierinvitationid and evaltype, and
		// endOperationTransaction reads bidproject.doctype and bidproject.bidopentype, so removing
		// a key stops that value being loaded for those reads.
		e.getFieldKeys().add("bidproject");
		e.getFieldKeys().add("bidevaluationdate");
		e.getFieldKeys().add("evaltype");
		e.getFieldKeys().add("bidproject.bidopentype");
		e.getFieldKeys().add("bidproject.doctype");
		e.getFieldKeys().add("bidproject.entitytypeid");
		e.getFieldKeys().add("supplierinvitationid");
		e.getFieldKeys().add("evaluatedmethod");
		e.getFieldKeys().add("bidopenid");
		e.getFieldKeys().add("bidevaluator");
		e.getFieldKeys().add("bidopenid");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new Validator4OnlineBidEval());
	}

	/**
	 * The checks are grouped by operation key, and a bill can collect messages from more than one
	 * group. For example, a save can fail both the supplier-elimination check and the bid-publish
	 * check.
	 */
	private class Validator4OnlineBidEval extends AbstractValidator {

		@Override
		public void validate() {
			String key = this.getOperateKey();
			if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject data = dataEntity.getDataEntity();

					// 单轮次 多轮次 检查开标记录是否存在进行中的供应商淘汰业务
                    String evaluatedMethod = data.getString("evaluatedmethod");
                    // Only the two evaluation methods compared here need the elimination check; a
                    // bill with any other method skips the query.
                    if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)
                            || BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
                        long bidOpenId = data.getLong("bidopenid");
                        // Any bid_supplierinvalid bill under the same bid opening whose status is
                        // not C counts as still in progress, and it blocks the save or submit.
                        boolean existFlag = QueryServiceHelper.exists("bid_supplierinvalid",
                                new QFilter[] {
                                new QFilter("bidopenid", "=", bidOpenId),
                                new QFilter("billstatus", "!=", "C")
                                });
                        if (existFlag) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("存在进行中的供应商淘汰业务，请完成后再进行此操作。",
                                "OnlineBidEvalOperationServicePlugIn_4", "scm-bid-opplugin"));
                            continue;
                        }
                    }
				}
			}

			if (StringUtils.equals(key, "save") || StringUtils.equals(key, "audit") || StringUtils.equals(key, "submit")
					|| StringUtils.equals("unaudit", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					// 操作的appid
					String appId = this.getClass().getPackage().getName().split("\\.")[2];
					// 获取单据中的采购项目id
					DynamicObject bidProject = (DynamicObject) dataEntity.getValue("bidproject");
					// 采购项目过滤
					QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
					// 存在修订中状态的增补入围单，不允许操作
					String supplierInvitationId = dataEntity.getDataEntity().getString("supplierinvitationid");
					// A supplierinvitationid of "0" means the bill refers to no supplier
					// invitation, so the revision check is skipped. An error raised here does not
					// stop the bid-publish check that follows.
					if (!"0".equals(supplierInvitationId) && SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitationId)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。",
								"OnlineBidEvalOperationServicePlugIn_5", "scm-bid-opplugin"));
					}
					// With appId "bid" (the third segment of the package name
					// kd.scm.bid.opplugin.bill), this loads the bid_bidpublish bills of the same
					// project and reads only their billstatus.
					DynamicObject[] bidpublish = BusinessDataServiceHelper.load(appId + "_bidpublish", "billstatus",
							qFilter.toArray());
					// 判断发标单状态
					for (int i = 0; i < bidpublish.length; i++) {
						String billstatus = bidpublish[i].getString("billstatus");
						// Only the statuses C, X, P and J are accepted. Any other status on a
						// bid-publish bill of the project raises the error, and break stops the
						// scan so that the message appears once per bill.
						if (!billstatus.equals("C") && !billstatus.equals("X") && !billstatus.equals("P")
								&& !billstatus.equals("J")) {
							addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
									"OnlineBidEvalOperationServicePlugIn_6", "scm-bid-opplugin"));
							break;
						}
					}

				}

			}

			// 非法状态下的审核、反审核
			if (StringUtils.equals("audit", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					// The status is read from the bill the service returns for this primary key,
					// not from the operation's data entity.
					Long onlineBidEvalId = (Long) dataEntity.getBillPkId();
					DynamicObject onlineBidEval = OnlineBidEvalOperationServicePlugIn.this.onlineBidEvalService
							.getOnlineBidEval(onlineBidEvalId);
					String billstatus = onlineBidEval.getString("billstatus");
					// Audit is allowed only from the submitted or auditing status; a bill still in
					// saved status, for example, gets the message.
					if (!BillStatusEnum.SUBMIT.getVal().equals(billstatus)
							&& !BillStatusEnum.AUDITING.getVal().equals(billstatus)) {
						DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
						// Setting the bill number to the bid project's number makes the message
						// name the project rather than this bill.
						dataEntity.setBillNo(bidProject.getString("billno"));
						this.addMessage(dataEntity, ResManager.loadKDString(" 单据状态必须为已提交才能审核。",
								"OnlineBidEvalOperationServicePlugIn_7", "scm-bid-opplugin"));

					}
				}
			} else if (StringUtils.equals("unaudit", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {

					DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
					// 获取单据中的项目id
					Object bidProjectId = bidProject.getPkValue();
					// 操作的appid
					String appId = this.getClass().getName().split("\\.")[2];
					String type = dataEntity.getDataEntity().getString("evaltype");
					// A true result means an unfinished re-return bid exists for this project and
					// eval type, and it ends the checks of this bill.
					boolean unfinishedBackBidExists = new ReBackBidUtil(appId).hasUnfinishedBackBid(bidProjectId, type);
					if (unfinishedBackBidExists) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("存在未完成的重新回标单，不允许反审批。",
										"OnlineBidEvalOperationServicePlugIn_11", "scm-bid-opplugin"));
						continue;
					}

					// Unaudit is blocked once the next evaluation step for this project and eval
					// type has started. Only when that step has not started must the stored status
					// also be AUDITED.
					boolean nextStepUnStarted = OnlineBidEvalOperationServicePlugIn.this.onlineBidEvalService
							.checkBidEvaluationUnStarted(bidProject, dataEntity.getDataEntity().getString("evaltype"));
					// 已发生后续业务时不允许反审核
					if (!nextStepUnStarted) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
								"OnlineBidEvalOperationServicePlugIn_8", "scm-bid-opplugin"));
					} else {
						Long onlineBidEvalId = (Long) dataEntity.getBillPkId();
						DynamicObject onlineBidEval = OnlineBidEvalOperationServicePlugIn.this.onlineBidEvalService
								.getOnlineBidEval(onlineBidEvalId);
						String billstatus = onlineBidEval.getString("billstatus");
						if (!BillStatusEnum.AUDITED.getVal().equals(billstatus)) {
							DynamicObject project = onlineBidEval.getDynamicObject("bidproject");
							dataEntity.setBillNo(project.getString("billno"));
							this.addMessage(dataEntity, ResManager.loadKDString(" 单据状态必须为已审核才能反审核。",
									"OnlineBidEvalOperationServicePlugIn_9", "scm-bid-opplugin"));
						}
					}
				}
			} else if (StringUtils.equals("unsubmit", key)) {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					Long onlineBidEvalId = (Long) dataEntity.getBillPkId();
					DynamicObject onlineBidEval = OnlineBidEvalOperationServicePlugIn.this.onlineBidEvalService
							.getOnlineBidEval(onlineBidEvalId);
					String billstatus = onlineBidEval.getString("billstatus");
					// Unsubmit follows the same status rule as audit: submitted or auditing only.
					if (!BillStatusEnum.SUBMIT.getVal().equals(billstatus)
							&& !BillStatusEnum.AUDITING.getVal().equals(billstatus)) {
						DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
						dataEntity.setBillNo(bidProject.getString("billno"));
						this.addMessage(dataEntity, ResManager.loadKDString("单据状态必须是已提交才能撤销。",
								"OnlineBidEvalOperationServicePlugIn_10", "scm-bid-opplugin"));

					}
				}
			}

		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		// Save needs no extra work in the transaction.
		if ("save".equals(key)) {
			e.getDataEntities();
		} else if ("submit".equals(key)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			// Each submitted bill gets the current time as its evaluation date, which replaces any
			// earlier value, so a resubmit moves the date.
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntitie = dataEntities[i];
				dataEntitie.set("bidevaluationdate", new Date());
			}
		} else if ("delete".equals(key)) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				long bidOpenId = dataEntity.getLong("bidopenid");
				long onlineBidEvalId = dataEntity.getLong("id");
				// Score detail rows and supplier detail rows that point to this bill through
				// onlinebideval are deleted first. Both are keyed by the bill id.
				DeleteServiceHelper.delete("bid_onlinescoredetail",
						new QFilter("onlinebideval", "=", onlineBidEvalId).toArray());
				DeleteServiceHelper.delete("bid_onlinesupplierdetail",
						new QFilter("onlinebideval", "=", onlineBidEvalId).toArray());
				DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");// 采购项目
				// The project is reloaded with only id and org, using the entity type of the
				// referenced project. It is then passed with the evaluator id and bid opening id
				// to the service. Each bill must have a bid project and an evaluator set, since
				// both are read here directly.
				DynamicObject bidProjectLoad = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
						bidProject.getDynamicObjectType().getName(), "id,org");
				DynamicObject bidEvaluator = dataEntity.getDynamicObject("bidevaluator");//在线评标负责人
				onlineBidEvalService.createByLastStepWhenDelete(bidProjectLoad, bidEvaluator.getLong("id"), bidOpenId , "delete");
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// After audit, the score is written to the supplier summary under an eval type that
		// depends on how the project opens bids.
		if ("audit".equals(key)) {
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntitie = dataEntities[i];
				DynamicObject bidProject = dataEntitie.getDynamicObject("bidproject");
				String docType = bidProject.getString("doctype");// 采购文件，单标为business，多标为multi
				String evalType = dataEntitie.getString("evaltype");
				String bidOpenSelectType = bidProject.getString("bidopentype");// 开标类型
				// For union opening, the bill's own evaltype is ignored: doctype business maps to
				// the BUSSINESS value, and anything else (for example multi) maps to MULTI. Any
				// other open type keeps the bill's evaltype.
				if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {

					if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
						evalType = BidOpenTypeEnum.BUSSINESS.getValue();
					} else {
						evalType = BidOpenTypeEnum.MULTI.getValue();
					}

				} else {
					evalType = dataEntitie.getString("evaltype");
				}

				// 审核过后，给供应商汇总表的评标得分字段赋值
				onlineBidEvalService.updateBidEvaluationSupplierScore(bidProject, dataEntitie.getLong("id"), evalType);
			}
		} else if ("unaudit".equals(key)) {
			// Unaudit removes the scores that audit wrote, passing the bill's own evaltype.
			for (DynamicObject dataEntity : dataEntities) {
				DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
				Long onlineBidEvalId = dataEntity.getLong("id");
				String evalType = dataEntity.getString("evaltype");
				onlineBidEvalService.deleteBidEvaluationSupplierScore(bidProject, onlineBidEvalId, evalType);
			}
		}

	}

}
