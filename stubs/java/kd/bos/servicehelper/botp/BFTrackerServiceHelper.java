// Stand-in for the platform's link tracker: answers from the links that pushes recorded when their targets were
// saved (entity botp_link: source entity, bill and row, target entity, bill and row). A link whose target bill
// is gone counts no more, as the platform drops links with their target.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {
    public static final String LINK = "botp_link";

    /** the source bills of the target bills, by source entity */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (DynamicObject link : links("tentity", entityNumber, "tbillid", Arrays.asList(billIds))) {
            bills.computeIfAbsent(link.getString("sentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return bills;
    }

    /** the target bills of the source bills, by target entity */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (DynamicObject link : links("sentity", entityNumber, "sbillid", Arrays.asList(billIds))) {
            bills.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return bills;
    }

    /** the source rows of the target rows */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : links("tentity", entityNumber, "tbillid", Arrays.asList(billIds))) {
            if (Arrays.asList(entryIds).contains(link.getLong("tentryid"))) {
                rows.add(new BFRow(new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"))));
            }
        }
        return rows;
    }

    /** the source bills that have direct target rows, each with those rows */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> bills = new LinkedHashMap<>();
        for (DynamicObject link : links("sentity", entityNumber, "sbillid", Arrays.asList(billIds))) {
            bills.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"))));
        }
        return bills;
    }

    private static List<DynamicObject> links(String entityField, String entity, String billField, List<Long> billIds) {
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject link : Store.get().select(LINK, new QFilter(entityField, "=", entity).and(billField, "in", billIds).toArray())) {
            if (Store.get().find(link.getString("tentity"), link.getLong("tbillid")) != null) {
                links.add(link);
            }
        }
        return links;
    }
}
