/*
 * Checks evaluation report template records on save against the bid evaluation entity's metadata.
 * Each row of the entrymap collection names an entry key. That key must be one of the bid
 * evaluation entity's entries or the key bidevalscoredetail, and the row must carry at least one
 * field mapping. Problems are added as validation messages per entry row, so one record can
 * collect several messages.
 */
package kd.scm.bid.opplugin.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 校验评标模板保存数据
 */
class SaveValidator extends AbstractValidator {

	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity billData : dataEntities) {
			checkFieldMap(this, billData);
		}
	}

	protected void checkFieldMap(SaveValidator saveValidator, ExtendedDataEntity data) {
		DynamicObject info = data.getDataEntity();
		// The metadata is resolved once per record, for the entity named by the form constant
		// mapping for this class.
		String bidevaluationEntityName = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
		MainEntityType bidevaluationEntityMetadata = EntityMetadataCache.getDataEntityType(bidevaluationEntityName);
		Map<String, EntityType> bidevaluationEntrys = bidevaluationEntityMetadata.getAllEntities();

		DynamicObjectCollection entryMapCol = info.getDynamicObjectCollection("entrymap");
		for (DynamicObject entryMap : entryMapCol) {
			String entryKey = entryMap.getString("entrykey");
			// bidevalscoredetail is allowed even when the bid evaluation entity has no entry by
			// that name, because it is looked up as its own entity below.
			if (!bidevaluationEntrys.containsKey(entryKey) && !entryKey.equals("bidevalscoredetail")) {
				String msg = String.format(ResManager.loadKDString(
								"评标中已不存在分录标识：%s。",
								"BidEvalRptTmplSaveOpPlugin_0", "scm-bid-opplugin",
								new Object[0]),
						entryKey);
				saveValidator.addErrorMessage(data, msg);
				// An unknown key skips the field mapping check, so each row yields at most one
				// message.
				continue;
			}

			if (entryKey.equals("bidevalscoredetail")) {
				// 打分明细
				String bidevalscoredetailEntityKey = FormTypeConstants.getFormConstant("bidevalscoredetail", this.getClass());
				MainEntityType scoreDetailMetadata = EntityMetadataCache.getDataEntityType(bidevalscoredetailEntityKey);
				scoreDetailMetadata.getFields();
			} else {
				EntityType entityType = bidevaluationEntrys.get(entryKey);
				entityType.getFields();
			}

			// A null or empty field mapping collection falls through to the error below; any
			// non-empty collection moves on to the next row.
			DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
			if (fieldMapCol != null && fieldMapCol.size() != 0) {
				continue;
			}

			String msg = String.format(ResManager.loadKDString(
							"分录'%s'未添加字段映射,请选择字段",
							"BidEvalRptTmplSaveOpPlugin_1", "scm-bid-opplugin",
							new Object[0]),
					entryKey);
			saveValidator.addErrorMessage(data, msg);
		}
	}
}
