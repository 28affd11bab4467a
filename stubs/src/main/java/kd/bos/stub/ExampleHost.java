package kd.bos.stub;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the host platform: plays the host for one operation. Arguments:
 * {@code <entity> <operation> [field=value ...]}. It builds that bill from the fields (values stay
 * the strings given), runs the operation on it as the host would, and prints the operation result
 * and the bill as stored.
 */
public class ExampleHost {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <entity> <operation> [field=value ...]");
            System.exit(2);
        }
        String entity = args[0];
        String operation = args[1];
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("example");
        RequestContext.get().setOrgId(1L);

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                System.err.println("not a field=value pair: " + args[i]);
                System.exit(2);
            }
            bill.set(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, new DynamicObject[] {bill},
                OperateOption.create());
        System.out.println("operation " + operation + " on " + entity + ": " + (result.isSuccess() ? "success" : "failed"));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  error: " + (info.getTitle() != null ? info.getTitle() + ": " : "") + info.getMessage());
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
        System.out.println("stored: " + (stored == null ? "(nothing)" : stored));
    }
}
