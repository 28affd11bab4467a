/*
 * Checks question and clarification bills before the send, adjust-deadline, submit and audit
 * operations, then sets status, dates, supplier name and rate fields inside the operation
 * transaction. The validator reads only the fields requested in onPreparePropertys and adds errors
 * bill by bill, usually at most one per bill. On send, the bill's section and supplier detail rows
 * are rebuilt from the matching bid opening for the chosen supplier when they do not already fit.
 * Its attachments are copied to the response form in a separate transaction, and a message goes
 * out. Save, submit and send then turn percent inputs into fractions, except values still equal to
 * what is stored, so a value that was already divided is not divided again.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyReplyStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidMessageUtil;

/**
 * 质疑/澄清操作插件
 */
public class QuestionClarifyOP extends AbstractOperationServicePlugIn {

    /**
     * Used by the validator for the duplicate-theme and pending-supplier lookups; the initializer
     * creates one instance per plugin object.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    //调整投标截止时间事务按钮标识
    private static final String KEY_ADJUSTDEADLINE = "tbl_adjustdeadline";
    /**
     * Every field the validator or the transaction reads through getValue on the bill is requested
     * here so the operation loads it onto the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("clarifysupplier");
        e.getFieldKeys().add("bidsection");
        e.getFieldKeys().add("supplierdetail");
        e.getFieldKeys().add("clarifydeadline");
        e.getFieldKeys().add("clarifytheme");
        e.getFieldKeys().add("rate");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("workday");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("resubmisstenders");
        e.getFieldKeys().add("clarifytype");
        e.getFieldKeys().add("multiquestclarifyid");
        e.getFieldKeys().add("is_again_bidding");
    }

    /**
     * Only one validator is registered; all operation-specific checks live in it and branch on the
     * operation key.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ValidatorQuestionClarify());
    }
    
    /**
     * Inner class, so it can reach questionClarifyService of the enclosing plugin; an operation
     * key other than those tested adds no error.
     */
    private class ValidatorQuestionClarify extends AbstractValidator{

		@Override
		public void validate() {
            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // For send, the checks run in this order: status, duplicate theme, deadline, pending
            // supplier clarification. The first failure adds one error and ends that bill's checks.
            if (StringUtils.equals("send", key) || StringUtils.equals("tbl_send", key)) {
            	for (ExtendedDataEntity de : dataEntities) {
            		//发送时判断单据状态为未发送或者已保存才能发送
                    String billsatus = (String) de.getValue("billstatus");
                    // Any status other than unsent or saved, such as one already sent, fails here
                    // before any service lookup is made.
                    if (!ClarifyStatusEnum.UNSENT.getValue().equals(billsatus) && !ClarifyStatusEnum.SAVED.getValue().equals(billsatus)) {
                        this.addErrorMessage(de, ResManager.loadKDString("只有未发送状态的数据才允许发送。", "QuestionClarifyOP_24", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }

                    // 校验质疑/澄清主题是否重复
                    DynamicObject bidProject = (DynamicObject) de.getValue("bidproject");
                    Object bidProjectId = bidProject.getPkValue();
                    String openType = (String) de.getValue("opentype");
                    String multiquestclarifyid = de.getValue("multiquestclarifyid").toString();
                    OrmLocaleValue clarifyTheme = (OrmLocaleValue) de.getValue("clarifytheme");
                    // The theme is compared by its text in the current locale; the bill's own id
                    // and multiquestclarifyid are also passed to the duplicate check.
                    Boolean checkRepeatedFlag = questionClarifyService.checkRepeatedClarifytheme(bidProjectId, openType, clarifyTheme.getLocaleValue(), de.getBillPkId(), multiquestclarifyid);
                    if (checkRepeatedFlag) {
                        this.addErrorMessage(de, String.format(ResManager.loadKDString("质疑/澄清主题：%s重复，不能发送。", "QuestionClarifyOP_1", "scm-bid-opplugin", new Object[0]), clarifyTheme));
                        continue;
                    }
                    Date clarifydeadline = (Date) de.getValue("clarifydeadline");
                    if (clarifydeadline != null) {
                        Date nowDate = new Date();  //当前服务器时间
                        // A result of 0 also fails: a deadline equal to the server time, to the
                        // millisecond, is rejected just like one in the past.
                        int compareTo = nowDate.compareTo(clarifydeadline);
                        if (compareTo >= 0) {//比较当前时间和澄清/质疑截止时间，如果小于0，则澄清/质疑截止时间大于当前时间
                           this.addErrorMessage(de, (ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。"
                                    , "QuestionClarifyOP_26", "scm-bid-opplugin", new Object[0])));
                           continue;
                        }
                    }
                    // 校验独一供应商是否存在待澄清问题，如有则不允许该供应商的业务流程发起新的澄清
                    String clarifysupplier = (String) de.getValue("clarifysupplier");
                    if (StringUtils.isNotEmpty(clarifysupplier)) {
                        // clarifysupplier holds parts joined by "&&", with the supplier id first;
                        // "1001&&A&&S1" gives id 1001. A first part that is not a number makes
                        // parseLong throw NumberFormatException, which fails the operation.
                        String[] values = clarifysupplier.split("&&");
                        Long supplierId = Long.parseLong(values[0]);
                        Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidProjectId, openType, supplierId);
                        if (checkRepeatedSupplier) {
                            this.addErrorMessage(de, ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。", "QuestionClarifyOP_27", "scm-bid-opplugin", new Object[0]));
                            continue;
                        }
                    }
                }
            } else if ("tbl_adjustdeadline".equals(key)) {
        		// 调整投标截止时间事务按钮，业务校验
        	    for (ExtendedDataEntity questionClarify : dataEntities) {
        	    	// Every selected bill is checked. The check applies only when its
        	    	// status is not-clarified.
        	    	String billstatus = (String) questionClarify.getValue("billstatus");// 单据状态
        	        // Bills in any other status pass this operation without checks.
        	        if (ClarifyStatusEnum.NOCLARIFIED.getValue().equals(billstatus)) {
        	        	String clarifysupplier = (String) questionClarify.getValue("clarifysupplier");// 澄清/质疑响应供应商
            	        // 校验独一供应商是否存在待澄清问题，如有则不允许该供应商的业务流程发起新的澄清
            	        if (StringUtils.isNotEmpty(clarifysupplier)) {
            	            String[] values = clarifysupplier.split("&&");
            	            Long supplierId = Long.parseLong(values[0]);
                            // The project and open type are read only when a supplier is set,
                            // since the lookup needs all three.
                            DynamicObject bidProject = (DynamicObject) questionClarify.getValue("bidproject");
                            Object bidProjectId = bidProject.getPkValue();
                            String openType = (String) questionClarify.getValue("opentype");
            	            Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidProjectId, openType, supplierId);
            	            if (checkRepeatedSupplier) {
            	            	this.addErrorMessage(questionClarify, ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。", "QuestionClarifyOP_27", "scm-bid-opplugin", new Object[0]));
            	                continue;
            	            }
            	        }
        	        }
        	    }
        	}else if (StringUtils.equals("submit", key) || StringUtils.equals("audit", key)) {
        		for (ExtendedDataEntity data : dataEntities) {
        			//提交/审核时 校验对应开标单据中该供应商是否已被淘汰
        			DynamicObject bidevaluation = BusinessDataServiceHelper.loadSingle(data.getValue("bidevaluationid"), "bid_bidevaluation");
        			DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(bidevaluation.getLong("bidopenid"), "bid_bidopen");
        			String billstatus = bidopen.getString("billstatus");
        			// An opening whose status is "X" skips the elimination check entirely.
        			if (!"X".equals(billstatus)) {
        				DynamicObjectCollection bidSectionColl = bidopen.getDynamicObjectCollection("bidsection");
            			// Only the first section of the opening is searched; suppliers listed in
            			// later sections are not checked.
            			DynamicObjectCollection supplierentryInfoColl = bidSectionColl.get(0).getDynamicObjectCollection("supplierentry");
            			
            			for (DynamicObject supplierentryInfo : supplierentryInfoColl) {
            				//获取澄清供应商
            				Object clarifysupplier = StringUtils.substringBefore(StringUtils.substringAfter((String) data.getValue("clarifysupplier"), "&&"), "&&");
            				//获取开标中供应商
            				Object supName = supplierentryInfo.get("supplier.name");
							//获取开标中供应商项是否被淘汰
            				if (clarifysupplier.equals(supName) && supplierentryInfo.getBoolean("supplier_isinvalid")) {
            					//组织提示信息
            					addErrorMessage(data, String.format(ResManager.loadKDString("%s已在开标准备时被淘汰，请撤销流程", "QuestionClarifyOP_28", "scm-bid-opplugin", new Object[0])
            							, supName));
            				}
            			}
        			}
				}
        		
        		//提交操作时校验工期不小于0
        		if (StringUtils.equals("submit", key)) {
        			// The work-period check runs on every bill. It is skipped when
        			// re-tendering is off, for the technical clarify type, or when the project's
        			// bid type is 1.
        			for (ExtendedDataEntity data : dataEntities) {
        				// This second pass runs even for bills that already failed the elimination
        				// check above, so one bill can get both errors.
        				Boolean resubmisstenders = (Boolean) data.getValue("resubmisstenders");
        				if (!resubmisstenders) { //是否重新招标为否，直接退出
        					continue;
        				}
        				String clarifytype = (String) data.getValue("clarifytype");
            			if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {//技术类不需要填写工期，直接退出
            				continue;
            			}
            			DynamicObject bidProject = (DynamicObject) data.getValue("bidproject");
            			// The project is loaded again by its id so bidtype is read from the stored
            			// project record.
            			DynamicObject bidProjectdata = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
            			Boolean ismaterialpur = bidProject.getBoolean("ismaterialpur");
            			int bidtype = bidProjectdata.getInt("bidtype");
            			if (bidtype == 1) { //招标类型为1时不校验工期，直接退出
            				continue;
            			}
    					Integer workDay = (Integer)data.getValue("workday");
    					// A null work day passes and so does 0; only a negative value fails, e.g.
    					// -1 adds the error and 0 does not.
    					if (workDay != null && workDay < 0) {
    						//组织提示语句
    						addErrorMessage(data, ResManager.loadKDString("工期需输入有效值。", "QuestionClarifyOP_29", "scm-bid-opplugin", new Object[0]));
    					}
					} 
        		}
        	}
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only send, save and submit change data here; other keys leave the bills untouched.
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // Every bill of the batch is handled. Its clarifysupplier holds "id&&name"; an empty one
        // gives no supplier name.
        for (DynamicObject data : datas) {
            String clarifysupplier = data.getString("clarifysupplier");
            String[] values = StringUtils.isEmpty(clarifysupplier) ? new String[0] : clarifysupplier.split("&&");
            // The second part is the supplier name: "1001&&A&&S1" gives "A", while "1001" alone
            // gives null.
            String supplierName = values.length > 1 ? values[1] : null;
            // Loaded before any field is changed so toRate compares against the values in the
            // database; a bill not yet stored gets an empty map, so all of its rates are divided.
            Map<Object, DynamicObject> storedRows = this.getStoredRateRows(data);
            if (StringUtils.equals("send", key)) {
                // Runs before the rates are converted, so the conversion loop below also reaches
                // the detail rows this call may have just rebuilt.
                this.addBidSectionSupplierDetail(data);
                Date now = new Date();
                data.set("senddate", now);  //发送时将发送时间赋值为当前服务器时间
                data.set("supplier", supplierName);
                // Sending moves the bill to unclarified regardless of which of the two allowed
                // statuses it came from.
                data.set("billstatus", ClarifyStatusEnum.UNCLARIFIED.getValue());
                // 发送前把重新招标状态置为0
                data.set("is_again_bidding", "0");
                // Percent inputs are stored divided by 100, so 13 becomes 0.13. The same applies to
                // every supplier detail row below. A value left as it is stored is already divided.
                BigDecimal pricevat = data.getBigDecimal("pricevat");
                BigDecimal rate = data.getBigDecimal("rate");
                // Example: rate stored as 0.13 and still 0.13 is kept; changed to 9 it becomes
                // 0.09.
                data.set("pricevat", toRate(pricevat, storedRows.get(data.getPkValue()), "pricevat"));
                data.set("rate", toRate(rate, storedRows.get(data.getPkValue()), "rate"));
                DynamicObjectCollection bidSectionColl = data.getDynamicObjectCollection("bidsection");
				if (bidSectionColl != null && bidSectionColl.size() > 0) {
					for (int i = 0; i < bidSectionColl.size(); i++) {
						DynamicObjectCollection supplierdetail = bidSectionColl.get(i)
								.getDynamicObjectCollection("supplierdetail");
						if (supplierdetail != null && supplierdetail.size() > 0) {
							for (int j = 0; j < supplierdetail.size(); j++) {
								// Rows with no stored counterpart, such as rows added in this
								// operation, always take the divide path.
								supplierdetail.get(j).set("taxrate",
										toRate(supplierdetail.get(j).getBigDecimal("taxrate"), storedRows.get(supplierdetail.get(j).getPkValue()), "taxrate"));
								supplierdetail.get(j).set("costrate",
										toRate(supplierdetail.get(j).getBigDecimal("costrate"), storedRows.get(supplierdetail.get(j).getPkValue()), "costrate"));
							}
						}
					}
				}
            } else if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
                String billstatus = data.getString("billstatus");
                data.set("supplier", supplierName);
                // Only submitted or unsent bills move to clarified with reply status B; bills in
                // other statuses keep their status but still get the supplier name, submit date
                // and rate conversion.
                if (ClarifyStatusEnum.SUBMITTED.getValue().equals(billstatus) || ClarifyStatusEnum.UNSENT.getValue()
                        .equals(billstatus)) {
                    data.set("billstatus", ClarifyStatusEnum.CLARIFIED.getValue());
                    data.set("replystatus", ClarifyReplyStatusEnum.B.getValue());
                }
                Date now = new Date();
                // Set on save as well as on submit, so a plain save also overwrites the submit
                // date.
                data.set("submitdate", now);  //提交时将提交时间赋值为当前服务器时间
                data.set("is_again_bidding", "0");
                BigDecimal pricevat = data.getBigDecimal("pricevat");
                BigDecimal rate = data.getBigDecimal("rate");
                data.set("pricevat", toRate(pricevat, storedRows.get(data.getPkValue()), "pricevat"));
                data.set("rate", toRate(rate, storedRows.get(data.getPkValue()), "rate"));
                DynamicObjectCollection bidSectionColl = data.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierdetail = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierdetail != null && supplierdetail.size() > 0) {
                            for (int j = 0; j < supplierdetail.size(); j++) {
                                supplierdetail.get(j).set("taxrate", toRate(supplierdetail.get(j).getBigDecimal("taxrate"), storedRows.get(supplierdetail.get(j).getPkValue()), "taxrate"));
                                supplierdetail.get(j).set("costrate", toRate(supplierdetail.get(j).getBigDecimal("costrate"), storedRows.get(supplierdetail.get(j).getPkValue()), "costrate"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The bill as stored and its stored supplier detail rows, by id; empty for a bill not yet stored.
     */
    private Map<Object, DynamicObject> getStoredRateRows(DynamicObject data) {
        // Bill id and detail row ids share one map; lookups rely on these ids not colliding.
        Map<Object, DynamicObject> storedRows = new HashMap<>();
        // Only the rate fields and the collections holding them are loaded; when no stored row has
        // this id the result is null and the map stays empty.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getDataEntityType().getName(), "pricevat,rate,bidsection,supplierdetail,supplierdetail.taxrate,supplierdetail.costrate",
                new QFilter[]{new QFilter("id", "=", data.getPkValue())});
        if (stored != null) {
            storedRows.put(stored.getPkValue(), stored);
            for (DynamicObject bidSection : stored.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierdetail : bidSection.getDynamicObjectCollection("supplierdetail")) {
                    storedRows.put(supplierdetail.getPkValue(), supplierdetail);
                }
            }
        }
        return storedRows;
    }

    /**
     * A percent input divided by 100. A value equal to the stored one is already divided and is kept.
     */
    private static BigDecimal toRate(BigDecimal value, DynamicObject stored, String field) {
        // compareTo ignores scale, so 0.130 equals a stored 0.13 and is kept; a null stored field
        // value is not guarded against here.
        if (stored != null && value.compareTo(stored.getBigDecimal(field)) == 0) {
            return value;
        }
        // Dividing by 100 always gives an exact decimal, so no rounding mode is needed: 13 becomes
        // 0.13 and 7.5 becomes 0.075.
        return value.divide(new BigDecimal("100"));
    }

	/**
	 * 功能描述：添加该供应商的投标数据
	 * 参数：[data]
	 */
    private void addBidSectionSupplierDetail(DynamicObject data) {
        DynamicObject bidProject = data.getDynamicObject("bidproject");

        // The attachment copy runs in its own new transaction; on any error that transaction is
        // marked for rollback and the error is rethrown, ending the send.
        try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// The app id "rebm" selects the rebm clarification and response forms; any other
				// app copies between the bid and tender forms, both keyed by this bill's id.
				if("rebm".equals(this.getAppId())) {
					BidFileHelper.synFileFromAToB("rebm_questionclarify", data.getPkValue(), "clarifyattachpanel", "resp_questionclarify", data.getPkValue(), "clarifyattachpanel");
				} else {
					BidFileHelper.synFileFromAToB("bid_questionclarify", data.getPkValue(), "clarifyattachpanel", "ten_questionclarify", data.getPkValue(), "clarifyattachpanel");
				}
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		}
		// 查询状态不为作废的开标单，把选中供应商的投标数据赋值给供应商投标明细
		String opentype = data.getString("opentype");//查询获取对应的开标单
		QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter openTypeFilter = new QFilter("openType", "=", opentype);
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        // Filters on project, open type and a status other than INVALIDXX; price, tax and cost
        // fields are loaded but only item and quantity fields are copied below.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "id,bidsection,bidsection.sectionname,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.qty,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate", new QFilter[]{bidProjectFilter,openTypeFilter,statusFilter});

		//需要检验是否目前招标明细已经跟本次点击的质疑/澄清供应商匹配， 如果已有并且标次匹配， 就不需要使用开标的明细覆盖当前的信息
		String clarifysupplier = data.getString("clarifysupplier");
        // "1001&&A&&S1" gives supplier 1001 and section "S1"; with only two parts the section
        // stays empty.
        String[] values = clarifysupplier.split("&&");
        Long supplierId = Long.parseLong(values[0]);
        String clarifySectionName = "";
        if (values.length == 3) {
        	clarifySectionName = values[2];
		}
        Boolean reloadDetail = Boolean.TRUE;
		//取当前已经选择的明细
        DynamicObjectCollection clarifybidsections = data.getDynamicObjectCollection("bidsection");
		// Existing detail is kept only when two things hold. The first section must match the
		// clarify section, or no section is given. The first detail row must belong to the same
		// supplier. A first section with no detail row is reloaded.
		if(clarifybidsections.size() > 0) {
			DynamicObject clarifybidsection = clarifybidsections.get(0);
			String currentSection = clarifybidsection.getString("sectionname");
			//标次不对， 就需要整体重新获取
			if((StringUtils.isEmpty(clarifySectionName) || clarifySectionName.equals(currentSection)) && !clarifybidsection.getDynamicObjectCollection("supplierdetail").isEmpty()) {
				//检查当前明细的第一条供应商是否跟点击的一致
				DynamicObject supplierdetail = clarifybidsection.getDynamicObjectCollection("supplierdetail").get(0);
				// The unboxed long is boxed again for equals, so the comparison is by numeric
				// value.
				long currentSupplierId = (Long) supplierdetail.getDynamicObject("pursupplier").getPkValue();
				if(supplierId.equals(currentSupplierId)) {
					reloadDetail = Boolean.FALSE;
				}
			}
		}
		if(reloadDetail) {
			//已经选择的清空
			data.getDynamicObjectCollection("bidsection").clear();
			DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
			//查询中对应该供应商的投标数据筛选出来根据质疑/澄清供应商赋值
			boolean enablemultisection = bidProject.getBoolean("enablemultisection");//是否启用分标段
			// k numbers the new sections across the bill from 1, while index restarts at 1 for
			// each section's detail rows.
			int k = 1;
			for (int i = 0; i < bidsectioncoll.size(); i++) {
				DynamicObject bidsection = bidsectioncoll.get(i);
				String sectionName = bidsection.getString("sectionname");
				//未启用分标段或标段名称与澄清供应商的标段一致时才取该标段明细
				if (!enablemultisection || clarifySectionName.equals(sectionName)){
					DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
					DynamicObject clarifyBidsection = data.getDynamicObjectCollection("bidsection").addNew();
					clarifyBidsection.set("seq", k++);
					clarifyBidsection.set("sectionname", sectionName);
					DynamicObjectCollection clarifySupplierDetailColl = clarifyBidsection.getDynamicObjectCollection("supplierdetail");
					int index = 1;
					for (int j = 0; j < supplierDetail.size(); j++) {
						DynamicObject supplierentry = supplierDetail.get(j);
						DynamicObject pursupplier = supplierentry.getDynamicObject("pursupplier");
						// Only rows whose purchase supplier is the chosen supplier are copied into
						// the clarification.
						if (supplierId.equals(pursupplier.getPkValue())) {
							DynamicObject newSupplierDetail = clarifySupplierDetailColl.addNew();
							newSupplierDetail.set("pursupplier", supplierentry.get("pursupplier"));
							newSupplierDetail.set("seq", index++);
							newSupplierDetail.set("purentrycontent", supplierentry.get("purentrycontent"));
							newSupplierDetail.set("purentryproject", supplierentry.get("purentryproject"));
							newSupplierDetail.set("materialid", supplierentry.get("materialid"));
							newSupplierDetail.set("materialdes", supplierentry.get("materialdes"));
							newSupplierDetail.set("qty", supplierentry.get("qty"));
						}
					}
				}
			}
		}
		// The message is sent whether or not the detail was reloaded, and after the attachment
		// copy has committed.
		sendMessage(data, bidProject, supplierId);
	}

	public void sendMessage(DynamicObject data, DynamicObject bidProject, Long supplierId) {
		BidMessageUtil.sendMsgByQuestionClarify(data,bidProject,supplierId, this.getAppId());
	}

    /**
     * The app id of the bill entity this operation runs on; it chooses between the rebm and bid
     * forms in addBidSectionSupplierDetail.
     */
    public String getAppId() {
    	return this.billEntityType.getAppId();
    }

}
