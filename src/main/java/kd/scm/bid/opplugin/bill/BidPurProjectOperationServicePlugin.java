/*
 * Keeps a tree of purchase projects and their linked project master data (bd_project) consistent
 * across the save, delete, enable and disable operations. A validator registered in
 * onAddValidators checks save, delete, enable and disable requests. The save and delete work runs
 * in beginOperationTransaction. Save derives level, long number and full name from the parent and
 * flags the parent as non-leaf. Delete removes either the node's master-data record or the whole
 * tree. After the transaction, save exports the project to master data and enable/disable copy the
 * flag to every node of the tree. Every tree-wide step gets its node ids from
 * purProjectService.getAllPurProjectTree.
 */
package kd.scm.bid.opplugin.bill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.basedata.serviceImpl.PurProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 描述：采购项目树插件
 *
 */
public class BidPurProjectOperationServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Shared by the hooks and the validator to resolve every node id of a project's tree and to
	 * sync purchase projects into master data.
	 */
	protected IPurProjectService purProjectService = new PurProjectServiceImpl();

	/**
	 * Entity key used directly in the enable/disable and validation queries. It is also added to
	 * the reference checker's ignore list, so links between purchase project records do not count
	 * as references.
	 */
	public static final String BID_PURPROJECT = "bid_purproject";
	/**
	 * Master-data entity whose records are deleted together with projects whose source is addnew.
	 */
	public static final String BD_PROJECT = "bd_project";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("level");
		e.getFieldKeys().add("longnumber");
		e.getFieldKeys().add("fullname");
		e.getFieldKeys().add("isleaf");
		e.getFieldKeys().add("projectsource");
		e.getFieldKeys().add("parent");
		e.getFieldKeys().add("bdproject");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();

		// Resolved once before the loop and reused by each master-data delete below.
		MainEntityType bdProjectType = EntityMetadataCache.getDataEntityType(BD_PROJECT);

		for (DynamicObject dataEntity : dataEntities) {
			if ("save".equals(key)) {
				/*
				 * 保存。 处理 level、longnumber、fullname
				 */
				Object purProjectPkValue = dataEntity.getPkValue();
				DynamicObject parent = dataEntity.getDynamicObject("parent");
				// 判断是否是新增还是更新，如果是更新数据，则更新项目主数据的number和name；
				boolean exists = QueryServiceHelper.exists(
						FormTypeConstants.getFormConstant("purproject", this.getClass()), purProjectPkValue);
				String purProjectNumber = dataEntity.getString("number");
				String purProjectName = dataEntity.getLocaleString("name").getLocaleValue();
				if (exists) {
					DynamicObject oldPurProject = BusinessDataServiceHelper.loadSingle(purProjectPkValue,
							FormTypeConstants.getFormConstant("purproject", this.getClass()), String.join(",",
									"name", "number"));
					// On a renumber, only this node's long number is rebuilt from its parent; for
					// example parent "01" and new number "02" give "01.02". This code leaves child
					// long numbers untouched.
					if (!purProjectNumber.equals(oldPurProject.getString("number"))) {
						String updateLongNumber = updateLongNumber(parent, purProjectNumber);
						dataEntity.set("longnumber", updateLongNumber);
					}
					// A renamed node gets its full name rebuilt the same way, joined to the
					// parent's full name in the current locale with a dot.
					if (!purProjectName.equals(oldPurProject.getLocaleString("name").getLocaleValue())) {
						String updateFullName = updateFullName(parent, purProjectName);
						dataEntity.set("fullname", updateFullName);
					}
					// Pushes the changed values to the linked master data only for existing
					// projects; new projects reach master data in endOperationTransaction.
					purProjectService.updateBdProjectByPurProject(dataEntity);
				}
				// An empty long number marks a node whose tree fields were never derived, usually
				// a new one. Only then are level, long number, full name, leaf flag and source
				// set. An existing node keeps its value and skips this block.
				String longNumber = dataEntity.getString("longnumber");
				if (StringUtils.isEmpty(longNumber)) {
					// 如果parent为null，那么number就是longnumber，fullname=name，level=1；
					// 如果parent不为null，需要根据父节点修改，longnumber=parent.longnumber+number，level=parent.level+1，fullname=parent.fullname+name
					if (parent == null) {
						dataEntity.set("level", 1);
						dataEntity.set("longnumber", purProjectNumber);
						dataEntity.set("fullname", dataEntity.get("name"));
						dataEntity.set("isleaf", "1");
						// addnew marks a project created in this tree; delete and its validation
						// treat these as deletable and also remove their master data.
						dataEntity.set("projectsource", "addnew");
					} else {
						// Example: parent level 2, long number "01.03", full name "A.B"; child
						// number "05", name "C" gives level 3, "01.03.05" and "A.B.C".
						dataEntity.set("level", parent.getInt("level") + 1);
						dataEntity.set("longnumber", parent.getString("longnumber") + "." + purProjectNumber);
						dataEntity.set("fullname", parent.getLocaleString("fullname").getLocaleValue() + "." + purProjectName);

						dataEntity.set("isleaf", "1");
						dataEntity.set("projectsource", "addnew");

						// The parent is reloaded with only isleaf, so the save writes back just
						// the leaf flag, which is cleared now that the parent has a child.
						DynamicObject parentLoadSingle = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
								FormTypeConstants.getFormConstant("purproject", this.getClass()), "isleaf");
						if (parentLoadSingle.getBoolean("isleaf")) {
							parentLoadSingle.set("isleaf", "0");
						}
						SaveServiceHelper.save(new DynamicObject[] { parentLoadSingle });
						// A new child starts with its parent's enable state.
						dataEntity.set("enable", parent.get("enable"));
					}
				}
			} else if ("delete".equals(key)) {
				// 同级有其他项目时只删除对应的项目主数据，否则删除整棵采购项目树
				DynamicObject parent = dataEntity.getDynamicObject("parent");
				if (parent != null) {
					// Siblings are the other records with the same parent, with this node excluded
					// by id.
					DynamicObject[] sameLevelPurProjectArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("purproject", this.getClass()), "id", new QFilter[] {
							new QFilter("parent", "=", parent.getPkValue()), new QFilter("id", "!=", dataEntity.getPkValue()) });
					// If there are siblings, only the node goes, and when it was added here
					// ("addnew") its synced master data record too. Without siblings the whole tree
					// is removed.
					if (sameLevelPurProjectArray != null && sameLevelPurProjectArray.length > 0 && "addnew".equals(dataEntity.getString("projectsource"))) {
						// The master-data delete runs in its own requiresNew transaction, apart
						// from the operation's transaction.
						try(TXHandle txHandle = TX.requiresNew()) {
							DynamicObject bdProject = dataEntity.getDynamicObject("bdproject");
							DeleteServiceHelper.delete(bdProjectType, new Object[] { bdProject.getPkValue()});
						}
					} else if (sameLevelPurProjectArray == null || sameLevelPurProjectArray.length == 0) {
						deleteAllPurProjectTree(dataEntity);
					}
				} else {
					//根节点删除
					if ("addnew".equals(dataEntity.getString("projectsource"))) {
						try(TXHandle txHandle = TX.requiresNew()) {
							DynamicObject bdProject = dataEntity.getDynamicObject("bdproject");
							DeleteServiceHelper.delete(bdProjectType, new Object[] { bdProject.getPkValue()});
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
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			if ("save".equals(key)) {
				// 将采购项目同步到项目主数据
				purProjectService.exportPurProjectToSysProject(dataEntity, "SCM");
			} else if ("enable".equals(key)) {
				// 启用时，整棵项目树同步启用
				updateAllPurProjectTreeToEnableOrDisable(dataEntity, "enable");
			} else if ("disable".equals(key)) {
				// 禁用时，整棵项目树同步禁用
				updateAllPurProjectTreeToEnableOrDisable(dataEntity, "disable");
			}
		}

	}

	/**
	 * 删除当前节点所在的整棵采购项目树，新增来源的项目同时删除同步的项目主数据
	 * 
	 * @param purProject
	 */
	protected void deleteAllPurProjectTree(DynamicObject purProject) {
		// Master-data ids are gathered before the projects are deleted, because the bdproject
		// links can no longer be loaded afterwards.
		List<Long> purProjectIdList = purProjectService.getAllPurProjectTree(purProject);
		DynamicObject[] allPurProjectTreeLoadArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("purproject", this.getClass()),
				String.join(",", "id", "bdproject"), new QFilter[] { new QFilter("id", "in", purProjectIdList) });
		Set<Object> bdProjectIdSet = new HashSet<>();
		for (DynamicObject allPurProjectTreeLoadArrayOne : allPurProjectTreeLoadArray) {
			DynamicObject bdProject = allPurProjectTreeLoadArrayOne.getDynamicObject("bdproject");
			if (bdProject != null) {
				bdProjectIdSet.add(bdProject.getPkValue());
			}
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("purproject", this.getClass()));
		// Deletes every node of the tree, the current one included.
		DeleteServiceHelper.delete(type, purProjectIdList.toArray());
		// 删除项目主数据
		if ("addnew".equals(purProject.getString("projectsource"))) {
			try(TXHandle txHandle = TX.requiresNew()) {
				MainEntityType bdProjectType = EntityMetadataCache.getDataEntityType(BD_PROJECT);
				DeleteServiceHelper.delete(bdProjectType, bdProjectIdSet.toArray());
			}
		}
	}

	/**
	 * Writes "1" when the key is "enable" and "0" for any other value to every node of the tree,
	 * then stores them all with a single update call.
	 */
	public void updateAllPurProjectTreeToEnableOrDisable(DynamicObject purProject, String enable) {
		List<Long> purProjectIdList = purProjectService.getAllPurProjectTree(purProject);
		DynamicObject[] purProjectArray = BusinessDataServiceHelper.load(BID_PURPROJECT, String.join(",", "id", "enable"), new QFilter[] { new QFilter("id", "in", purProjectIdList) });
		for (DynamicObject purProjectArrayOne : purProjectArray) {
			purProjectArrayOne.set("enable", StringUtils.equals("enable", enable) ? "1" : "0");
		}
		SaveServiceHelper.update(purProjectArray);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ValidatorBidPurProject());
	}

	/**
	 * Dispatches on the operation key: save and delete get their own checks, enable and disable
	 * share one, and other keys are not checked.
	 */
	private class ValidatorBidPurProject extends AbstractValidator {
		@Override
		public void validate() {
			String key = getOperateKey();
			if (!StringUtils.equals("disable", key) && !StringUtils.equals("enable", key)) {
				if (StringUtils.equals("save", key)) {
					saveVarify();
				} else if (StringUtils.equals("delete", key)) {
					deleteVarify();
				}
			} else {
				disAbleEnableVarify();
			}
		}

		/**
		 * Checks each node in order: it must be a leaf, its source must be addnew or sys, and a
		 * last child also needs a reference check across its whole tree. Roots never get that
		 * check, because needDeleteAllProjectTree starts false.
		 */
		private void deleteVarify() {
			// 仅支持删除末级节点项目；
			// projectsource为addnew或sys的项目可删除
			String formConstant = FormTypeConstants.getFormConstant("purproject", this.getClass());
			Set<Object> bdProjectIdSet = null;
			BaseDataCheckRefrence checkBdProjectRefrence = null;
			Set<Object> needDeleteIdsForThere = null;
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject purProject = dataEntity.getDataEntity();
				Object thisPurProjectPKValue = purProject.getPkValue();
				// Any child record under this node means it is not a leaf, so an error is added.
				DynamicObject[] sonPurProjectLoadArray = BusinessDataServiceHelper.load(formConstant, "id", new QFilter[] { new QFilter("parent", "=", thisPurProjectPKValue) });
				if (sonPurProjectLoadArray != null && sonPurProjectLoadArray.length > 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("\u4ec5\u652f\u6301\u5220\u9664\u672b\u7ea7\u8282\u70b9\u9879\u76ee\u3002", "BidPurProjectOperationServicePlugin_0",
							"scm-bid-opplugin", new Object[0]));
				} else {
					String projectSource = purProject.getString("projectsource");
					// Any other source, empty included, is rejected.
					if (!StringUtils.equals("addnew", projectSource) && !StringUtils.equals("sys", projectSource)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u9879\u76ee\u4e3a\u4ece\u5176\u4ed6\u4e1a\u52a1\u7248\u5757\u81ea\u52a8\u540c\u6b65\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
								"BidPurProjectOperationServicePlugin_1", "scm-bid-opplugin", new Object[0]));
					} else {
						DynamicObject parent = purProject.getDynamicObject("parent");
						boolean needDeleteAllProjectTree = false;
						if (parent != null) {
							DynamicObject[] sameLevelPurProjectArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("purproject", this.getClass()),
									"id", new QFilter[] { new QFilter("parent", "=", parent.getPkValue()),
											new QFilter("id", "!=", thisPurProjectPKValue) });
							if (sameLevelPurProjectArray != null && sameLevelPurProjectArray.length > 0) {
								// 同级有其他项目，无需删除整棵项目树
								needDeleteAllProjectTree = false;
							} else {
								// 同级没有其他项目，需删除整棵项目树
								needDeleteAllProjectTree = true;
							}
						}
						if (needDeleteAllProjectTree) {
							// 校验项目树中的采购项目及其同步的项目主数据是否被引用
							List<Long> allPurProjectTree = purProjectService.getAllPurProjectTree(purProject);
							// Mirrors the case in beginOperationTransaction where the whole tree
							// is removed, so every node id of the tree is checked for references.
							needDeleteIdsForThere = new HashSet<Object>();
							checkBdProjectRefrence = new BaseDataCheckRefrence();
							Set<String> ignoreRefEntityIds = checkBdProjectRefrence.getIgnoreRefEntityIds();
							ignoreRefEntityIds.add(BID_PURPROJECT);
							ignoreRefEntityIds.add("rebm_purproject");
							checkBdProjectRefrence.setDraftValidReference(true);
							Map<Object, BaseDataCheckRefrenceResult> resultMap = checkBdProjectRefrence.checkRef((BasedataEntityType)EntityMetadataCache.getDataEntityType(formConstant),
									allPurProjectTree.toArray(new Object[0]));
							if (!resultMap.isEmpty()) {
								boolean needContinue = false;
								// Only the first referenced entry matters, because the loop breaks
								// after it. If that entry is this node, it gets one error. If it
								// is another node of the tree, an error is added and this node's
								// id is queued.
								for (Map.Entry<Object, BaseDataCheckRefrenceResult> resultMapEntry : resultMap.entrySet()) {
									BaseDataCheckRefrenceResult checkRefrenceResult = resultMapEntry.getValue();
									if (!checkRefrenceResult.isRefence()) {
										continue;
									}
									if (resultMapEntry.getKey().equals(thisPurProjectPKValue)) {
										addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u91c7\u8d2d\u9879\u76ee\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
												"BidPurProjectOperationServicePlugin_2", "scm-bid-opplugin", new Object[0]));
										needContinue = true;
									} else {
										addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u91c7\u8d2d\u9879\u76ee\u4e0a\u7ea7\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u4e0a\u7ea7\u3002",
												"BidPurProjectOperationServicePlugin_3", "scm-bid-opplugin", new Object[0]));
										needDeleteIdsForThere.add(thisPurProjectPKValue);
										needContinue = true;
									}
									break;
								}
								// When a referenced project was found, the master-data check is
								// skipped. Otherwise the master-data records linked to the tree
								// are checked next.
								if (needContinue) {
									if (needDeleteIdsForThere != null && needDeleteIdsForThere.size() > 0) {
										// 处理可以删除的数据
										DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(formConstant), needDeleteIdsForThere.toArray(new Object[0]));
									}
								} else {
									// This runs only when no project of the tree is referenced. It
									// gathers the linked master-data ids, skipping nodes without a
									// link.
									DynamicObject[] allPurProjectTreeLoadArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("purproject", this.getClass()),
											String.join(",", "id", "bdproject"), new QFilter[] { new QFilter("id", "in", allPurProjectTree) });
									bdProjectIdSet = new HashSet<>();
									for (DynamicObject allPurProjectTreeLoadArrayOne : allPurProjectTreeLoadArray) {
										DynamicObject bdProject = allPurProjectTreeLoadArrayOne.getDynamicObject("bdproject");
										if (bdProject != null) {
											bdProjectIdSet.add(bdProject.getPkValue());
										}
									}
									if (bdProjectIdSet != null && bdProjectIdSet.size() > 0) {
										checkBdProjectRefrence = new BaseDataCheckRefrence();
										Set<String> bdProjectIgnoreRefEntityIds = checkBdProjectRefrence.getIgnoreRefEntityIds();
										bdProjectIgnoreRefEntityIds.add(BID_PURPROJECT);
										bdProjectIgnoreRefEntityIds.add("rebm_purproject");
										checkBdProjectRefrence.setDraftValidReference(true);
										Map<Object, BaseDataCheckRefrenceResult> bdProjectResultMap = checkBdProjectRefrence.checkRef((BasedataEntityType)EntityMetadataCache.getDataEntityType(BD_PROJECT),
												bdProjectIdSet.toArray(new Object[0]));
										// The first referenced master-data record adds one error
										// and ends the scan.
										for (Map.Entry<Object, BaseDataCheckRefrenceResult> bdProjectResultMapEntry : bdProjectResultMap.entrySet()) {
											BaseDataCheckRefrenceResult bdProjectheckRefrenceResult = bdProjectResultMapEntry.getValue();
											if (bdProjectheckRefrenceResult.isRefence()) {
												addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u91c7\u8d2d\u9879\u76ee\u9879\u76ee\u6811\u79cd\u540c\u6b65\u5230\u7cfb\u7edf\u4e91\u4e2d\u7684\u6570\u636e\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
														"BidPurProjectOperationServicePlugin_4", "scm-bid-opplugin", new Object[0]));
												break;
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

		/**
		 * Numbers of roots must be unique across all projects; under a parent, both number and
		 * name must be unique among siblings. Excluding the record's own id lets an existing
		 * project be saved again unchanged. The continue stops at the first error for each entity.
		 */
		private void saveVarify() {
			// 项目编码不允许重复：根节点在全部项目中校验，子节点在同级中校验编码和名称
			ORM.create();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject purProject = dataEntity.getDataEntity();
				DynamicObject parent = purProject.getDynamicObject("parent");
				if (parent == null) {
					boolean existsRootNumber = QueryServiceHelper.exists(BID_PURPROJECT, new QFilter[] {
							new QFilter("number", "=", purProject.getString("number")), new QFilter("id", "!=", purProject.getPkValue()) });
					if (existsRootNumber) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u5217\u8868\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u7f16\u7801\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002", "BidPurProjectOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]));
						continue;
					}
				} else {
					boolean existsSubNumber = QueryServiceHelper.exists(BID_PURPROJECT, new QFilter[] {
							new QFilter("parent", "=", parent.getPkValue()).and(new QFilter("number", "=", purProject.getString("number"))),
							new QFilter("id", "!=", purProject.getPkValue()) });
					if (existsSubNumber) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u672c\u7ea7\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u7f16\u7801\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002", "BidPurProjectOperationServicePlugin_8", "scm-bid-opplugin", new Object[0]));
						continue;
					}
					boolean existsSubName = QueryServiceHelper.exists(BID_PURPROJECT, new QFilter[] {
							new QFilter("parent", "=", parent.getPkValue()).and(new QFilter("name", "=", purProject.getLocaleString("name").getLocaleValue())),
							new QFilter("id", "!=", purProject.getPkValue()) });
					if (existsSubName) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u672c\u7ea7\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u540d\u79f0\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002", "BidPurProjectOperationServicePlugin_9", "scm-bid-opplugin", new Object[0]));
						continue;
					}
				}
			}
		}

		/**
		 * Rejects only nodes that have both a parent and children, so roots and leaves pass.
		 * Children are found by matching their parent field against this node's id.
		 */
		private void disAbleEnableVarify() {
			// 仅支持在顶级项目或最末级项目启用禁用数据
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject purProject = dataEntity.getDataEntity();
				DynamicObject parent = purProject.getDynamicObject("parent");
				if (parent != null) {
					// The query only asks whether a record exists whose parent is this node.
					boolean exists = QueryServiceHelper.exists(BID_PURPROJECT, new QFilter[] { new QFilter("parent", "=", purProject.getLong("id")) });
					if (exists) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u4ec5\u652f\u6301\u5728\u9876\u7ea7\u9879\u76ee\u6216\u6700\u672b\u7ea7\u9879\u76ee\u542f\u7528\u7981\u7528\u6570\u636e\u3002", "BidPurProjectOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]));
					}

				}
			}
		}
	}

	/**
	 * 根据父节点计算长编码
	 * 
	 * @param parent 父节点，为null时长编码即为编码
	 * @param newStr 新编码
	 * @return
	 */
	protected String updateLongNumber(DynamicObject parent, String newStr) {
		// Example: parent long number "01.03" and newStr "07" give "01.03.07"; a null parent gives
		// "07". This uses the same format as the new-node branch of save.
		String result = "";
		if (parent == null) {
			result = newStr;
		} else {
			result = parent.getString("longnumber") + "." + newStr;
		}
		return result;
	}

	/**
	 * 根据父节点计算全称
	 * 
	 * @param parent 父节点，为null时全称即为名称
	 * @param newStr 新名称
	 * @return
	 */
	protected String updateFullName(DynamicObject parent, String newStr) {
		// Joins the parent's full name in the current locale and newStr with a dot; a null parent
		// returns newStr unchanged.
		String result = "";
		if (parent == null) {
			result = newStr;
		} else {
			result = parent.getLocaleString("fullname").getLocaleValue() + "." + newStr;
		}
		return result;
	}

}
