/*
 * Makes a message template the default of its type. A template that is not enabled is refused with
 * an error. Every other template of the same type marked default is switched off, and all changes
 * are saved together.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ITemplateMangeService;

public class TemplateMangeServiceImpl implements ITemplateMangeService {

    /**
     * Only an enabled (audited) template can become the default. The template of the same type that
     * was the default stops being it.
     */
    @Override
    public void updateDefault(DynamicObject templateManage) {
        // Only an enable value of "1" passes; anything else throws a localized error that names
        // the template.
        if (!"1".equals(templateManage.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板%s未启用，不能设为默认模板。",
                    "TemplateMangeServiceImpl_0", "scm-bid-business", new Object[0]), templateManage.getString("name")));
        }
        String entityName = templateManage.getDataEntityType().getName();
        // Only other templates of the same type that are now default are loaded; the template's
        // own id is excluded so it is not cleared.
        DynamicObject[] defaults = BusinessDataServiceHelper.load(entityName, "default",
                new QFilter[] { new QFilter("type", "=", templateManage.getString("type")),
                        new QFilter("default", "=", "1"), new QFilter("id", "!=", templateManage.getPkValue()) });
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject oldDefault : defaults) {
            oldDefault.set("default", "0");
            changed.add(oldDefault);
        }
        // The new default and the cleared old ones go into one save call.
        templateManage.set("default", "1");
        changed.add(templateManage);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
