// Stand-in for the platform's "send to supplier" operations (sendmsgtosup, and confirmsendmsg of a delivery schedule;
// type donothing): after the operation, each bill goes to the message centre, addressed to its supplier.
package kd.bos.stub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.MessageSendUtil;

public class SendMsgToSupOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            MessageSendUtil.send(bill, Map.of("tplScene", e.getOperationKey()));
        }
    }
}
