package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform: runs an operation on bills. The plug-ins bound to the entity in
 * the classpath file opplugins.properties (lines "entity=classes" for every operation,
 * "entity.opkey=classes" for one) are created and called in the lifecycle order: initialize,
 * onPreparePropertys, onAddValidators (the checks run; a bill with an error leaves the
 * operation), beforeExecuteOperationTransaction (a cancel stops the operation), then in one
 * transaction an audit's stamps (auditor, auditdate), beginOperationTransaction, the status the key
 * gives, the operation's own effect and endOperationTransaction, then
 * afterExecuteOperationTransaction. An exception from a plug-in ends the operation with a failed
 * result carrying its message; inside the transaction it also rolls the store back.
 * "pushandsave" on an entity with a conversion rule in the classpath file convertrules.properties
 * (lines "source=target;field=value;...") saves a new bill of the target entity made from each bill.
 */
public class OperationServiceHelper {

    private static final String BINDING_FILE = "opplugins.properties";

    private static final String RULE_FILE = "convertrules.properties";

    private static final Set<String> AUDIT_KEYS = Set.of("audit", "submitandaudit", "submitaudit", "submitandauti");

    private static final Set<String> OWN_STATUS_KEYS = Set.of("save", "submit", "unsubmit", "unaudit", "audit",
            "submitandaudit", "submitaudit", "submitandauti", "enable", "disable");

    static {
        // The host sets the address of its web client when it starts; here it is this machine.
        if (System.getProperty("domain.contextUrl") == null) {
            System.setProperty("domain.contextUrl", "http://localhost:8080/ierp/{tenantCode}/index.html");
        }
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption operateOption = option != null ? option : OperateOption.create();
        OperationResult result = new OperationResult();
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityName);
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityName, operationKey);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setContext(billEntityType, operateOption, result);
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initialize(new InitOperationArgs());
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorArgs);
            }
            // Only the validators that plug-ins add in onAddValidators run in this stub; the
            // platform also runs the checks configured on the operation itself.
            List<ExtendedDataEntity> validBills = validate(entityName, operationKey, dataEntities,
                    validatorArgs.getValidators(), result);
            if (validBills.size() < dataEntities.length) {
                result.setSuccess(false);
            }
            if (validBills.isEmpty()) {
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, validBills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.isCancel()) {
                    result.setSuccess(false);
                    return result;
                }
            }
            DynamicObject[] bills = beforeArgs.getDataEntities();
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, bills);
                    Map<Object, Object> storedBefore = new HashMap<>();
                    Map<DynamicObject, Object> statusBefore = new IdentityHashMap<>();
                    for (DynamicObject bill : bills) {
                        storedBefore.put(DataStore.key(bill.getPkValue()), DataStore.stored(entityName, bill.getPkValue()));
                        statusBefore.put(bill, bill.get(statusField(bill)));
                        if (AUDIT_KEYS.contains(operationKey)) {
                            bill.set("auditor", RequestContext.get().getCurrUserId());
                            bill.set("auditdate", new Date());
                        }
                    }
                    for (AbstractOperationServicePlugIn plugIn : plugIns) {
                        plugIn.beginOperationTransaction(beginArgs);
                    }
                    bills = beginArgs.getDataEntities();
                    for (DynamicObject bill : bills) {
                        boolean setByPlugIn = statusBefore.containsKey(bill)
                                && !Objects.equals(statusBefore.get(bill), bill.get(statusField(bill)))
                                && storedBefore.get(DataStore.key(bill.getPkValue())) == DataStore.stored(entityName, bill.getPkValue());
                        if (!setByPlugIn) {
                            setOwnStatus(operationKey, bill);
                        }
                    }
                    applyOwnEffect(operationKey, entityName, bills, storedBefore);
                    EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, bills);
                    for (AbstractOperationServicePlugIn plugIn : plugIns) {
                        plugIn.endOperationTransaction(endArgs);
                    }
                } catch (RuntimeException ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            for (DynamicObject bill : bills) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(afterArgs);
            }
            if (!result.getAllErrorInfo().isEmpty()) {
                result.setSuccess(false);
            }
        } catch (RuntimeException ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            result.setSuccess(false);
            result.setMessage(message);
            result.addErrorInfo(new OperateErrorInfo(null, message, ErrorLevel.Error));
        }
        return result;
    }

    /** Runs every check over every bill and returns the bills that raised no error. */
    private static List<ExtendedDataEntity> validate(String entityName, String operationKey, DynamicObject[] dataEntities, List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] bills = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            bills[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> refused = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setContext(entityName, operationKey, bills);
            validator.validate();
            List<ValidationErrorInfo> infos = validator.getValidateResult().getAllErrorInfo();
            if (infos.isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(validator.getValidateResult());
            for (ValidationErrorInfo info : infos) {
                refused.add(info.getDataEntityIndex());
            }
        }
        List<ExtendedDataEntity> validBills = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            if (!refused.contains(bill.getDataEntityIndex())) {
                validBills.add(bill);
            }
        }
        return validBills;
    }

    /**
     * The status that the operation's key gives the bill, set after the plug-ins' begin step. A
     * status that a plug-in set on the bill in that step stays, unless the bill was stored meanwhile
     * (as a nested operation on it does).
     */
    private static void setOwnStatus(String operationKey, DynamicObject bill) {
        switch (operationKey) {
            case "submit":
                bill.set(statusField(bill), "B");
                break;
            case "unsubmit":
            case "unaudit":
                bill.set(statusField(bill), "A");
                break;
            case "enable":
                bill.set("enable", "1");
                break;
            case "disable":
                bill.set("enable", "0");
                break;
            default:
                if (AUDIT_KEYS.contains(operationKey)) {
                    bill.set(statusField(bill), "C");
                }
                break;
        }
    }

    /**
     * What the operation itself does, by its key. A key of no status of its own saves the bills as
     * they stand, except a bill whose stored copy a plug-in already wrote or deleted in this operation:
     * the bill handed in is then out of date and saving it would undo the plug-in's write. A
     * "pushandsave" with a conversion rule pushes the bills instead.
     */
    private static void applyOwnEffect(String operationKey, String entityName, DynamicObject[] bills,
            Map<Object, Object> storedBefore) {
        if (bills.length == 0) {
            return;
        }
        String[] rule = "pushandsave".equals(operationKey) ? convertRule(entityName) : null;
        if (rule != null) {
            push(bills, rule);
            return;
        }
        if ("delete".equals(operationKey)) {
            Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).filter(Objects::nonNull).toArray();
            DeleteServiceHelper.delete(entityName, pks);
            return;
        }
        if (!OWN_STATUS_KEYS.contains(operationKey)) {
            bills = Arrays.stream(bills).filter(bill -> !storedBefore.containsKey(DataStore.key(bill.getPkValue()))
                    || storedBefore.get(DataStore.key(bill.getPkValue())) == DataStore.stored(entityName, bill.getPkValue()))
                    .toArray(DynamicObject[]::new);
        }
        SaveServiceHelper.save(bills);
    }

    /** The entity's conversion rule split at ";" (the target entity, then "field=value"s), or null. */
    private static String[] convertRule(String entityName) {
        for (String line : lines(RULE_FILE)) {
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0 && line.substring(0, eq).trim().equals(entityName)) {
                return line.substring(eq + 1).trim().split(";");
            }
        }
        return null;
    }

    /**
     * A push: each bill is copied as a new bill of the rule's target entity, the rule's fixed values
     * are set ("true"/"false" as booleans) and the new bills are saved. The source bills stay as they are.
     */
    private static void push(DynamicObject[] bills, String[] rule) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject target = newCopy(bill, EntityMetadataCache.getDataEntityType(rule[0].trim()));
            for (int i = 1; i < rule.length; i++) {
                String[] fieldValue = rule[i].split("=", 2);
                String value = fieldValue[1].trim();
                target.set(fieldValue[0].trim(),
                        "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
            targets.add(target);
        }
        SaveServiceHelper.save(targets);
    }

    /** A deep copy of the object as a new one: its id and its rows' ids are cleared, for the save to give. */
    private static DynamicObject newCopy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(newCopy(row, row.getDataEntityType()));
                }
                value = rows;
            }
            copy.set(entry.getKey(), "id".equals(entry.getKey()) ? 0L : value);
        }
        return copy;
    }

    private static String statusField(DynamicObject bill) {
        return bill.containsProperty("status") && !bill.containsProperty("billstatus") ? "status" : "billstatus";
    }

    /**
     * Creates the plug-ins bound to the entity for all its operations, then those bound to this
     * operation, in the order of the binding file (a key given twice keeps both lines).
     */
    private static List<AbstractOperationServicePlugIn> createPlugIns(String entityName, String operationKey) {
        Set<String> classNames = new LinkedHashSet<>();
        List<String> lines = lines(BINDING_FILE);
        for (String key : new String[] {entityName, entityName + "." + operationKey}) {
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (line.trim().startsWith("#") || eq < 0 || !line.substring(0, eq).trim().equals(key)) {
                    continue;
                }
                for (String className : line.substring(eq + 1).split(",")) {
                    if (!className.isBlank()) {
                        classNames.add(className.trim());
                    }
                }
            }
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : classNames) {
            try {
                plugIns.add((AbstractOperationServicePlugIn) Class
                        .forName(className, true, OperationServiceHelper.class.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + className + " bound in " + BINDING_FILE, ex);
            }
        }
        return plugIns;
    }

    /** The lines of the classpath file, none when there is no such file. */
    private static List<String> lines(String file) {
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? List.of()
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read " + file, ex);
        }
    }
}
