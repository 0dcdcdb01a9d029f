/*
 * Stand-in for the host platform's save service: writes records into the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            MemoryStore.save(record);
        }
        return dataEntities;
    }
}
