// Stand-in for the platform's business-event centre: after an operation, hands an EntityEvent to each event
// plugin that the entity's metadata subscribes to the operation ("events"). As on the platform, an event runs
// after the operation has been committed: its failure is logged and does not undo the operation.
package kd.bos.bec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizEventCenter {
    private static final Log log = LogFactory.getLog(BizEventCenter.class);

    public static void publish(String entity, String opKey, List<String> plugins, List<Object> pkIds, OperateOption option) {
        if (plugins.isEmpty() || pkIds.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        pkIds.forEach(pk -> keys.add(String.valueOf(pk)));
        EntityEvent event = new EntityEvent(ID.genLongId(), entity + "." + opKey, keys, SerializationUtils.toJsonString(option.getVariables()));
        for (String name : plugins) {
            try {
                ((IEventServicePlugin) Class.forName(name).getDeclaredConstructor().newInstance()).handleEvent(event);
            } catch (Exception e) {
                log.error("业务事件" + event.getEventNumber() + "的插件" + name + "执行失败：" + e.getMessage(), e);
            }
        }
    }
}
