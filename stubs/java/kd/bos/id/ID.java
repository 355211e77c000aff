// Stand-in for the platform's id generator: ids from the store's counter.
package kd.bos.id;

import kd.bos.stub.Store;

public class ID {
    public static long genLongId() {
        return Store.get().nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
