/*
 * Backs the expert service with direct queries and saves. Reference checks on an expert ignore its
 * own major type rows. Name plus telephone must be unique within one org, not counting the record
 * itself. The comma-joined major type names on experts are rebuilt from the major type rows, and
 * expert-to-bid-project link rows are added without duplicates or removed by expert and project.
 * The entity keys are resolved through FormTypeConstants when the instance is built, and no other
 * state is kept between calls.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class ProficientServiceImpl implements IProficientService {

    /**
     * Entity key of the expert record, used both for its metadata in the reference check and for
     * loading and saving experts.
     */
    private final String proficientKey = FormTypeConstants.getFormConstant("proficient", getClass());

    /**
     * The expert library's major types: one row per expert ("proficient") and major type
     * ("basedata").
     */
    private final String profMajorEntryKey = FormTypeConstants.getFormConstant("profmajorentry", getClass());

    @Override
    public boolean checkRefByBill(Long proficientId) {
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(proficientKey);
        BaseDataCheckRefrence checkRefrence = new BaseDataCheckRefrence();
        // The expert's own major type rows are part of the expert, not bills using it.
        checkRefrence.getIgnoreRefEntityIds().add(profMajorEntryKey);
        // The check returns results keyed by the ids passed in, so an id with no entry counts as
        // not referenced.
        BaseDataCheckRefrenceResult result = checkRefrence.checkRef(type, new Object[] { proficientId }).get(proficientId);
        return result != null && result.isRefence();
    }

    @Override
    public boolean checkUniqueNameAndTelephone(String entityKey, Long id, String name, String telephone, Long orgId) {
        // True when no other record (different id) in the same org has this exact name and
        // telephone; e.g. two experts in org 1 with the same name and telephone make the check
        // false for either id.
        return !QueryServiceHelper.exists(entityKey, new QFilter[] { new QFilter("name", "=", name),
                new QFilter("telephone", "=", telephone), new QFilter("org", "=", orgId), new QFilter("id", "!=", id) });
    }

    /**
     * Rewrites "majortypenames" (the names of all its major types, comma separated) on every expert
     * that has this major type, e.g. after the type was renamed.
     */
    @Override
    public void updateProficientMajorTypeNames(long majorTypeId) {
        // A set, so an expert that lists the type on several rows is loaded and saved only once.
        Set<Object> proficientIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(profMajorEntryKey, "proficient",
                new QFilter[] { new QFilter("basedata", "=", majorTypeId) })) {
            proficientIds.add(row.get("proficient"));
        }
        // No expert uses this major type, so nothing is loaded or saved.
        if (proficientIds.isEmpty()) {
            return;
        }
        // All major type rows of those experts are read, not only the rows for this type, because
        // the rebuilt text lists every type an expert has.
        DynamicObjectCollection majorRows = QueryServiceHelper.query(profMajorEntryKey, "proficient,basedata.name",
                new QFilter[] { new QFilter("proficient", "in", proficientIds) });
        DynamicObject[] proficients = BusinessDataServiceHelper.load(proficientKey, "majortypenames",
                new QFilter[] { new QFilter("id", "in", proficientIds) });
        // For each expert, the names of its rows are joined in query order; rows named X and Y
        // give "X,Y", and an expert with no matching row gets an empty string.
        for (DynamicObject proficient : proficients) {
            List<String> names = new ArrayList<>();
            for (DynamicObject majorRow : majorRows) {
                if (proficient.getPkValue().equals(majorRow.get("proficient"))) {
                    names.add(majorRow.getString("basedata.name"));
                }
            }
            proficient.set("majortypenames", String.join(",", names));
        }
        SaveServiceHelper.save(proficients);
    }

    @Override
    public void insertProficientProByIds(Long proficientId, DynamicObject project) {
        String proficientProKey = FormTypeConstants.getFormConstant("proficientpro", getClass());
        // An existing expert and project pair is left alone, so calling this again adds no second
        // link row.
        if (QueryServiceHelper.exists(proficientProKey, new QFilter[] { new QFilter("proficient", "=", proficientId),
                new QFilter("bidproject", "=", project.getPkValue()) })) {
            return;
        }
        DynamicObject proficientPro = BusinessDataServiceHelper.newDynamicObject(proficientProKey);
        proficientPro.set("proficient", proficientId);
        proficientPro.set("bidproject", project.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { proficientPro });
    }

    @Override
    public void deleteProficientProByField(Long proficientId, DynamicObject project) {
        // Deletes by the expert and project pair, so every link row for that pair is removed.
        DeleteServiceHelper.delete(FormTypeConstants.getFormConstant("proficientpro", getClass()), new QFilter[] {
                new QFilter("proficient", "=", proficientId), new QFilter("bidproject", "=", project.getPkValue()) });
    }
}
