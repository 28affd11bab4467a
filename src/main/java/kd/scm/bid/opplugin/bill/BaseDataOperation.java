/*
 * Validates base-data records on save. For each record it checks that no other record of the
 * entity shares its name (also filtered by entity type) and that no other record shares its
 * number. Each clash adds a fatal error that names the field's display name and the duplicate
 * value. The validator's entityKey is the entity queried by both checks.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 基础资料保存校验
 */
public class BaseDataOperation extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new Validator4REBMBaseData());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		// The validator reads the name property, so it must be loaded; the number is read through
		// getBillNo.
		e.getFieldKeys().add("name");
	}

	private static class Validator4REBMBaseData extends AbstractValidator
	{
		public void validate()
		{
			ExtendedDataEntity[] dataEntities = getDataEntities();
			String key = getOperateKey();
			// Only the save operation is validated; other keys add no errors.
			if (StringUtils.equals(key, "save")) {
				for (ExtendedDataEntity data : dataEntities) {
					Object id = data.getBillPkId();
					ILocaleString nameLocale = (ILocaleString)data.getValue("name");
					// The name is checked using its value in the current locale only.
					String name = nameLocale.getLocaleValue();
					String billName = this.entityKey;
                    // The name property's display name is taken from the entity metadata so the
                    // error message shows the field label rather than its key.
                    ILocaleString chName = ((MuliLangTextProp)data.getDataEntity().getDataEntityType().getProperties().get("name")).getDisplayName();
                    // The two helpers have opposite polarity: queryDataIsUnique returns true when
                    // the name is free, while validateNumberUnique returns true when a duplicate
                    // exists.
                    if (!queryDataIsUnique(name, id, billName)) {
                        addFatalErrorMessage(data, String.format(ResManager.loadKDString("组合字段唯一性校验：“%1$s”字段值“%2$s”重复。", "BaseDataOperation_5", "scm-bid-opplugin",new Object[0]), new Object[]{chName.getLocaleValue(), name}));
                    }

					ILocaleString numberName = data.getDataEntity().getDataEntityType().getProperties().get("number").getDisplayName();
					String number = data.getBillNo();
					if (validateNumberUnique(number, billName, id)) {
						addFatalErrorMessage(data, String.format(ResManager.loadKDString("“%1$s”字段值“%2$s”已存在，请修改。", "BaseDataOperation_4", "scm-bid-opplugin", new Object[0]), new Object[]{numberName.getLocaleValue(), number }));
					}
				}
			}
		}

		/**
		 * Returns true when some record other than id already has this number. Example: record 9
		 * saving number "N01" while record 5 holds "N01" makes exists return true, which triggers
		 * the error.
		 */
		protected boolean validateNumberUnique(String number, String billName, Object id)
		{
			QFilter qFilter = new QFilter("number", "=", number);
			qFilter.and(new QFilter("id", "!=", id));
			return QueryServiceHelper.exists(billName, qFilter.toArray());
		}

        /**
         * Unlike the number check, this also requires entitytypeid to equal the entity key. It
         * returns false as soon as the query finds any other record with the same name.
         */
        public boolean queryDataIsUnique(String name, Object id, String billName) {
            QFilter qFilter = new QFilter("name", "=", name);
            qFilter.and(new QFilter("id", "!=", id));
            qFilter.and(new QFilter("entitytypeid", "=", billName));
            DynamicObjectCollection colls = QueryServiceHelper.query(billName, "id", new QFilter[]{qFilter});
            if (colls.size() > 0) {
                return false;
            }
            return true;
        }
	}
}
