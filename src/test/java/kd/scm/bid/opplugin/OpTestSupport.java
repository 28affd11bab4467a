package kd.scm.bid.opplugin;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** Base of the operation tests: a fresh host before each test, bills, operations and the store. */
public abstract class OpTestSupport {

    /** The current user, stored as a bos_user. */
    protected DynamicObject user;

    @BeforeEach
    void resetHost() {
        // Store, sent messages and system parameters are cleared so no state passes between tests.
        DataStore.clear();
        MessageCenterServiceHelper.clearSentMessages();
        SystemParamServiceHelper.clear();
        // Saved before it becomes the current user so it already has an id.
        user = saved("bos_user", "name", "tester");
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    /** A new object of the entity with the given field, value pairs. */
    protected static DynamicObject bill(String entity, Object... fieldValues) {
        // Arguments alternate field name and value; an odd count fails with an index error, a
        // non-String name with a cast error.
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /** A new row of the object's entry with the given field, value pairs. */
    protected static DynamicObject row(DynamicObject owner, String entry, Object... fieldValues) {
        return fill(owner.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    /** A bill saved straight to the store (no operation). */
    protected static DynamicObject saved(String entity, Object... fieldValues) {
        return store(bill(entity, fieldValues));
    }

    /** The object saved straight to the store (no operation). */
    protected static DynamicObject store(DynamicObject obj) {
        // Skips operation plugins and validators; use run to exercise them.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Runs the operation with default options, so its plugins and validators take part.
     */
    protected static OperationResult run(String opKey, String entity, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(opKey, entity, bills, OperateOption.create());
    }

    /** The bill as stored now, or null. */
    protected static DynamicObject stored(String entity, DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
    }

    /** Every message of the result: errors, then the messages of the checks. */
    protected static String errors(OperationResult result) {
        // Joined with newlines, so two failures compare as "first\nsecond".
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
    }

    private static DynamicObject fill(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
