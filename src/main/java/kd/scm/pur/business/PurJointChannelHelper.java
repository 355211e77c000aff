/*
 * Decides whether any of the given bills routes through a joint channel of the given type. It
 * resolves one channel id per entry row: the row's own, else the header's, else the default
 * channel. It collects the ids and answers with a single exists query on scm_jointchannel.
 */
package kd.scm.pur.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协同渠道（scm_jointchannel）
 */
public class PurJointChannelHelper {

    /**
     * 单据的协同渠道中是否有该类型（eas、xkcloud、ierp、self）的渠道。每行取其协同渠道（jointdatachannelid，
     * 行上没有时取表头），未填时取默认渠道；没有分录的单据取默认渠道。
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String channelType) {
        DynamicObject defaultChannel = QueryServiceHelper.queryOne("scm_jointchannel", "id", new QFilter("isdefault", "=", true).toArray());
        // With no default channel the fallback id is 0, which is removed later and counts for
        // nothing.
        long defaultId = defaultChannel == null ? 0L : defaultChannel.getLong("id");
        Set<Long> channelIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            long headId = bill.containsProperty("jointdatachannelid") ? bill.getLong("jointdatachannelid") : 0L;
            DynamicObject[] rows = bill.containsProperty("materialentry")
                    ? bill.getDynamicObjectCollection("materialentry").toArray(new DynamicObject[0]) : new DynamicObject[0];
            if (rows.length == 0) {
                // A bill without entries contributes its header channel, or the default when the
                // header has none.
                channelIds.add(headId == 0L ? defaultId : headId);
            }
            for (DynamicObject row : rows) {
                // When the row has the property, its value is used even if it is 0, and 0 then
                // becomes the default, not the header. Example: header 5 and a row value 0 resolve
                // to the default id.
                long id = row.containsProperty("jointdatachannelid") ? row.getLong("jointdatachannelid") : headId;
                channelIds.add(id == 0L ? defaultId : id);
            }
        }
        // Removing 0 keeps unresolved channels out. An empty set answers false without querying.
        channelIds.remove(0L);
        return !channelIds.isEmpty() && QueryServiceHelper.exists("scm_jointchannel",
                new QFilter("id", "in", channelIds).and("channeltype", "=", channelType).toArray());
    }
}
