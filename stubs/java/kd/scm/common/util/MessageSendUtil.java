// Stand-in for the message centre: keeps each message it is sent (the bill, its supplier as the receiver and the
// template scene) in the store (entity outside_call, system "msgcenter").
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import outside.OutsideCalls;

public class MessageSendUtil {
    public static void send(DynamicObject bill, Map<String, String> extra) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("entity", bill.getDynamicObjectType().getName());
        message.put("billId", bill.getPkValue());
        message.put("billno", bill.containsProperty("billno") ? bill.getString("billno") : "");
        message.put("receiver", bill.containsProperty("supplier") ? bill.getLong("supplier") : 0L);
        message.putAll(extra);
        OutsideCalls.record("msgcenter", "send", message, null);
    }
}
