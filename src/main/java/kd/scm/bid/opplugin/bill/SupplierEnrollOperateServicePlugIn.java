/*
 * Applies a saved supplier-enrolment bill back to the supplier invitation it points to, and blocks
 * saving an enrolment that recommends no supplier. The validator runs only for the
 * savesupplierenroll key and is skipped while the invitation is still in the DISBEGIN or SAVE
 * status. In the transaction, each enrolment's sections are first folded into maps keyed by
 * section name. Those maps then drive two passes over the loaded invitation: one re-flags its
 * enrolment rows, the other rebuilds its per-section supplier list. The invitation's supplier
 * count is recomputed, its DISBEGIN status moves to SAVE, and it is saved.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

public class SupplierEnrollOperateServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * Shared by the validator and the transaction to load the invitation by the id stored in
	 * supplierinvitationid.
	 */
	protected ISupplierInvitationService service = new SupplierInvitationServiceImpl();
	/**
	 * Operation key both hooks react to; the transaction matches it case-insensitively, but the
	 * validator uses an exact equals.
	 */
	private static String SAVE_BUTTON = "savesupplierenroll";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				String key = this.getOperateKey();
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				if (SAVE_BUTTON.equals(key)) {
					// 校验推荐入围供应商个数是否为空
					this.checkSupplierEmptyValidator(dataEntities);
				}
			}

			/**
			 * 校验推荐入围供应商个数是否为空。
			 *
			 */
			protected void checkSupplierEmptyValidator(ExtendedDataEntity[] dataEntities) {
				// Collects checked supplier rows across all sections of one bill; the bill passes
				// when it holds at least one.
				Set<DynamicObject> isinvitationSet = null;
				Long supplierInvitationId;
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 推荐入围供应商个数为空
					supplierInvitationId = Long.parseLong(dataEntity.getValue("supplierinvitationid").toString());
					DynamicObject supplierInvitation = service.getSupplierInvitationById(supplierInvitationId);
					// In these two invitation states an enrolment with zero recommended suppliers
					// is accepted, so no error is added.
					if (BillStatusEnum.DISBEGIN.getVal().equals(supplierInvitation.getString("billstatus"))
							|| BillStatusEnum.SAVE.getVal().equals(supplierInvitation.getString("billstatus"))) {
						// 该状态下不走校验，允许推荐供应商个数为0
						continue;
					}
					DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("entryentity");
					// A bill with no section rows fails at once, with the same message as one
					// whose rows have nothing checked.
					if (sections == null || sections.size() == 0) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("至少推荐入围一个供应商。",
								"SupplierEnrollOperateServicePlugIn_1", "scm-bid-opplugin", new Object[0]));
						continue;
					}
					isinvitationSet = new HashSet<DynamicObject>();
					for (DynamicObject section : sections) {
						DynamicObjectCollection suppliers = section.getDynamicObjectCollection("subentryentity");
						for (int i = 0; i < suppliers.size(); i++) {
							boolean isinvitation = suppliers.get(i).getBoolean("isinvitation");
							if (isinvitation) {
								isinvitationSet.add(suppliers.get(i));
							}
						}
					}
					if (isinvitationSet.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("至少推荐入围一个供应商。",
								"SupplierEnrollOperateServicePlugIn_1", "scm-bid-opplugin", new Object[0]));
					}
				}
			}
		});

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginoperationtransactionargs) {
		super.beginOperationTransaction(beginoperationtransactionargs);
		String key = beginoperationtransactionargs.getOperationKey();
		DynamicObject[] datas = beginoperationtransactionargs.getDataEntities();
		// StringUtils.isNotBlank guards the toLowerCase call against a null key; both sides are
		// lowered with the default locale before comparing.
		if (StringUtils.isNotBlank(key)
				&& SAVE_BUTTON.toLowerCase(Locale.getDefault()).equals(key.toLowerCase(Locale.getDefault()))) {
			// 保存操作时，根据推荐入围单上的供应商修改供应商邀请中的供应商
			for (DynamicObject supplierEnroll : datas) {
				DynamicObjectCollection dataEntryColl = supplierEnroll.getDynamicObjectCollection("entryentity");
				// Per-section maps built from the enrolment: the enrol-row ids of checked
				// suppliers, the supplier ids of unchecked ones, and the checked rows themselves.
				Map<String, Set<Long>> addSectionMap = new HashMap<>();
				Map<String, Set<Long>> deleteSectionMap = new HashMap<>();
				Map<String, List<DynamicObject>> addMap = new HashMap<>();
				// commentMap is keyed by enrollid and filled for checked and unchecked rows alike;
				// announcementMap is keyed by "sectionName_supplierPk".
				Map<Long, ILocaleString> commentMap = new HashMap<>();
				Map<String, Long> announcementMap = new HashMap<>();
				// 供应商统计服务
				SupplierStatisticServiceImpl impl = new SupplierStatisticServiceImpl();
				String appId = billEntityType.getAppId();
				if (!dataEntryColl.isEmpty()) {
					for (int i = 0; i < dataEntryColl.size(); i++) {
						DynamicObject supplierEnrollEntry = dataEntryColl.get(i);
						DynamicObjectCollection detailColl = supplierEnrollEntry
								.getDynamicObjectCollection("subentryentity");
						// A section with no detail rows gets no map entries, so the invitation's
						// matching section is later treated as untouched.
						if (!detailColl.isEmpty()) {
							String sectionName = supplierEnrollEntry.getString("entrysectionname");
							List<DynamicObject> sectionList = new ArrayList<DynamicObject>();
							Set<Long> addIdSet = new HashSet<>();
							Set<Long> deleteSupplierIdSet = new HashSet<>();
							for (int j = 0; j < detailColl.size(); j++) {
								DynamicObject supplierEnrollDetail = detailColl.get(j);
								DynamicObject supplier = supplierEnrollDetail.getDynamicObject("enrollsupplier");
								if (supplierEnrollDetail.getBoolean("isinvitation")) {
									// 添加供应商
									addIdSet.add(supplierEnrollDetail.getLong("enrollid"));
									sectionList.add(supplierEnrollDetail);
								} else {
									// 删除供应商
									deleteSupplierIdSet.add(supplier.getLong("id"));
								}
								commentMap.put(supplierEnrollDetail.getLong("enrollid"),
										supplierEnrollDetail.getLocaleString("enrollsuppliercomment"));
								// This key must be built the same way as in getNewSupplierEntry,
								// or new invitation rows would get no announcement id.
								String announcementKey = sectionName + "_" + supplier.getPkValue();
								announcementMap.put(announcementKey, supplierEnrollDetail.getLong("announcement"));
							}
							// Example: Lot1 with A checked, B unchecked and C checked gives add
							// {enrollid A, enrollid C}, delete {B}, and the list [A, C].
							addSectionMap.put(sectionName, addIdSet);
							deleteSectionMap.put(sectionName, deleteSupplierIdSet);
							addMap.put(sectionName, sectionList);
						}
					}
				}
				// 获取供应商邀请
				Long supplierInvitationid = supplierEnroll.getLong("supplierinvitationid");
				DynamicObject supplierInvitation = service.getSupplierInvitationById(supplierInvitationid);
				// Runs before the bidsection pass, so the invitation's enrolment flags and
				// comments are updated even for sections that have no bidsection row.
				setSupplierEnrollDetail(supplierInvitation, addSectionMap, deleteSectionMap, commentMap);
				DynamicObjectCollection entryColl = supplierInvitation.getDynamicObjectCollection("bidsection");
				// Holds supplier ids across all sections, so a supplier in two sections counts once.
				// With A in Lot1 and Lot2 and B in Lot1 it holds 2. Sections left with no checked
				// supplier add nothing to it; sections the enrol bill leaves unchanged add theirs.
				Set supplierIdSet = new HashSet();
				if (!entryColl.isEmpty()) {
					for (int i = 0; i < entryColl.size(); i++) {
						DynamicObject supplierEntryObject = entryColl.get(i);
						String sectionName = supplierEntryObject.getString("sectionname");
						List<DynamicObject> supplierList = addMap.get(sectionName);
						// A null list means the enrolment never mentioned this section; that
						// branch leaves it as it is and only counts its suppliers.
						if (supplierList != null) {
							// 推荐入围单中取消的供应商，在供应商邀请中删除
							Set<Long> deleteSupplierIdSet = deleteSectionMap.get(sectionName);
							DynamicObjectCollection detailColl = supplierEntryObject
									.getDynamicObjectCollection("supplierentry");
							if (supplierList.isEmpty()) {
								// 当前分标下没选中供应商 则删除当前分标下供应商
								for (int j = detailColl.size() - 1; j >= 0; j--) {
									detailColl.remove(j);
								}
							} else {
								// 当前分标下选中供应商
								if (addMap.containsKey(sectionName)) {
									// 根据供应商删除供应商明细
									for (int j = detailColl.size() - 1; j >= 0; j--) {
										DynamicObject detailSupplierEnroll = detailColl.get(j);
										DynamicObject detailSupplier = detailSupplierEnroll.getDynamicObject("supplier");
										if (deleteSupplierIdSet.contains(detailSupplier.getLong("id"))) {
											detailColl.remove(j);
										}
									}
									// 供应商明细中已包含供应商 修改备注并移出待添加列表
									for (int j = supplierList.size() - 1; j >= 0; j--) {
										DynamicObject supplierEntry = supplierList.get(j);
										DynamicObject supplier = supplierEntry.getDynamicObject("enrollsupplier");
										for (int k = 0; k < detailColl.size(); k++) {
											DynamicObject detailSupplierEntry = detailColl.get(k);
											DynamicObject detailSupplier = detailSupplierEntry.getDynamicObject("supplier");
											if (supplier.getLong("id") == detailSupplier.getLong("id")) {
												detailSupplierEntry.set("suppliercomment",
														commentMap.get(supplierEntry.getLong("enrollid")));
												supplierList.remove(j);
											}
										}
									}
									// 供应商明细中没包含供应商，添加供应商
									for (int j = 0; j < supplierList.size(); j++) {
										// 供应商信息
										DynamicObject supplier = supplierList.get(j);
										DynamicObject enrollsupplier = supplier.getDynamicObject("enrollsupplier");
										// 获取供应商统计
										DynamicObject supplierStatistic = ((ISupplierStatisticService) impl)
												.getSupplierStatistic(enrollsupplier.getLong("id"),
														appId + "_supplierstatistic");
										DynamicObject supplierEntry = this.getNewSupplierEntry(sectionName, detailColl,
												supplier, supplierStatistic, announcementMap);
										detailColl.add(supplierEntry);
									}
									// 获取供应商总数
									for (int j = 0; j < detailColl.size(); j++) {
										DynamicObject supplierEntry = detailColl.get(j);
										DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
										supplierIdSet.add(supplier.getLong("id"));
									}
								}
							}
						} else {
							for (DynamicObject supplierEntry : supplierEntryObject.getDynamicObjectCollection("supplierentry")) {
								supplierIdSet.add(supplierEntry.getDynamicObject("supplier").getLong("id"));
							}
						}
					}
				}
				// Saving the enrolment moves an invitation in DISBEGIN to SAVE; any other status
				// is left unchanged.
				if (BillStatusEnum.DISBEGIN.getVal().equals(supplierInvitation.getString("billstatus"))) {
					supplierInvitation.set("billstatus", BillStatusEnum.SAVE.getVal());
				}
				supplierInvitation.set("supplierqty", supplierIdSet.size());
				// The invitation is saved inside the enrolment's transaction, once per enrolment
				// bill.
				SaveServiceHelper.save(new DynamicObject[] { supplierInvitation });
			}
		}
	}

	/**
	 * Updates the invitation's own enrolment rows (bidenrollsection) from the enrolment bill. A
	 * row is flagged invited when its id is in the section's add set, which holds enrollid values.
	 * It is unflagged when its supplier id is in the delete set, and the unflag check runs second.
	 * Its comment is replaced only when commentMap has a non-null entry for that row id. Sections
	 * missing from the maps keep their flags.
	 */
	private void setSupplierEnrollDetail(DynamicObject supplierInvitation, Map<String, Set<Long>> addIdMap,
			Map<String, Set<Long>> deleteSupplierIdMap, Map<Long, ILocaleString> commentMap) {
		DynamicObjectCollection enrollEntryColl = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
		if (!enrollEntryColl.isEmpty()) {
			for (int i = 0; i < enrollEntryColl.size(); i++) {
				DynamicObject supplierEnrollEntry = enrollEntryColl.get(i);
				String sectionName = supplierEnrollEntry.getString("entrysectionname");
				DynamicObjectCollection detailColl = supplierEnrollEntry
						.getDynamicObjectCollection("supplierenrollentry");
				Set<Long> addIdSet = addIdMap.get(sectionName);
				Set<Long> deleteSupplierIdSet = deleteSupplierIdMap.get(sectionName);
				for (int j = 0; j < detailColl.size(); j++) {
					DynamicObject supplierEnrollDetail = detailColl.get(j);
					if (addIdSet != null && addIdSet.contains(supplierEnrollDetail.getLong("id"))) {
						supplierEnrollDetail.set("isinvitation", Boolean.TRUE);
					}
					DynamicObject supplier = supplierEnrollDetail.getDynamicObject("enrollsupplier");
					if (deleteSupplierIdSet != null && deleteSupplierIdSet.contains(supplier.getLong("id"))) {
						supplierEnrollDetail.set("isinvitation", Boolean.FALSE);
					}
					Long id = supplierEnrollDetail.getLong("id");
					if (commentMap.get(id) != null) {
						supplierEnrollDetail.set("enrollsuppliercomment", commentMap.get(id));
					}
				}
			}
		}
	}

	/**
	 * Builds one invitation supplier row of detailColl's row type from a checked enrolment row. It
	 * copies the sequence, supplier, contact details and comment from the enroll* fields, and
	 * starts the row as UNSEND with the given statistic id. The enrolment's register attachments
	 * are copied into the row's invite attachments by their fbasedataid. The row is marked as
	 * registered and recommended. The row is returned unattached; the caller adds it to
	 * detailColl.
	 */
	private DynamicObject getNewSupplierEntry(String sectionName, DynamicObjectCollection detailColl,
			DynamicObject supplier, DynamicObject supplierStatistic, Map<String, Long> announcementMap) {
		DynamicObject supplierEntry = new DynamicObject(detailColl.getDynamicObjectType());
		DynamicObject enrollsupplier = supplier.getDynamicObject("enrollsupplier");
		supplierEntry.set("seq", supplier.get("seq"));
		supplierEntry.set("supplier", enrollsupplier);
		supplierEntry.set("suppliercontact", supplier.get("enrollsuppliercontact"));
		supplierEntry.set("contactphone", supplier.get("enrollcontactphone"));
		supplierEntry.set("suppliercomment", supplier.get("enrollsuppliercomment"));
		supplierEntry.set("email", supplier.get("enrollemail"));
		supplierEntry.set("address", supplier.get("enrolladdress"));
		supplierEntry.set("fax", supplier.get("enrollfax"));
		supplierEntry.set("invitationstatus", "UNSEND");
		supplierEntry.set("supplierstatistic", supplierStatistic.get("id"));
		String key = sectionName + "_" + enrollsupplier.getPkValue();
		DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection("inviteattachfile");
		DynamicObjectCollection registerAttachFiles = supplier.getDynamicObjectCollection("registerattachfile");
		registerAttachFiles.stream().forEach(item -> {
			DynamicObject inviteAttach = inviteAttachFiles.addNew();
			inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
		});
		supplierEntry.set("announcementid", announcementMap.get(key));
		supplierEntry.set("isregister", Boolean.TRUE);
		supplierEntry.set("isrecommend", Boolean.TRUE);
		return supplierEntry;
	}
}
