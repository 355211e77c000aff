// Stand-in for the supplier collaboration app's "agree order" (scp_order agreeorder, type statusconvert): the
// supplier's order (scp_order, the purchase order as the supplier sees it, same id) becomes confirmed, and so
// does the purchase order of that id; the call is kept (entity outside_call, system "scp").
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import outside.OutsideCalls;

public class ScpAgreeOrderOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject scpOrder : e.getDataEntities()) {
            ids.add(scpOrder.getPkValue());
            DynamicObject order = Store.get().find("pur_order", scpOrder.getPkValue());
            if (order != null) {
                order.set("cfmstatus", scpOrder.getString("cfmstatus"));
                Store.get().put(order);
            }
        }
        OutsideCalls.record("scp", "agreeorder", ids, null);
    }
}
