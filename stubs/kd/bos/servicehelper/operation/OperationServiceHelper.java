// Stand-in for the platform's operation helper: the "save" operation saves into the in-memory store;
// any other operation fails.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            return new OperationResult(false, "operation not supported here: " + operationKey);
        }
        DataStore.save(objects);
        return new OperationResult(true, "");
    }
}
