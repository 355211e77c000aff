/*
 * Static helpers for the push tests. load reads push_fixture.json from the test classpath into
 * Store. push builds PushArgs from the source, target, autosave flag, "k=v" options and the
 * selection, then calls ConvertServiceHelper.push. targets, leftOut and qtys read the conversion
 * result or a generated bill.
 */
package kd.scm.pur.opplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stub.Store;

/** the push fixture (orders, a receipt, base data) and a push as the runner's push makes it */
final class PushFixture {
    private PushFixture() {
    }

    static void load() throws Exception {
        Store.load(new File(PushFixture.class.getResource("/push_fixture.json").toURI()));
    }

    /** pushes whole bills (a Long) or single rows (a ListSelectedRow); options as "k=v" */
    static ConvertOperationResult push(String source, String target, boolean save, List<Object> selected, String... options) {
        PushArgs args = PushArgsFactory.newInstances();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setAutoSave(save);
        for (String option : options) {
            // The split limit of 2 keeps any "=" inside the value, so a JSON option stays whole;
            // every option needs an "=", or pair[1] throws.
            String[] pair = option.split("=", 2);
            args.getCustomParams().put(pair[0], pair[1]);
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        // A Long becomes a whole-bill selection, and a ListSelectedRow built by row passes as it
        // is.
        selected.forEach(one -> rows.add(one instanceof ListSelectedRow ? (ListSelectedRow) one : new ListSelectedRow(one)));
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }

    static ListSelectedRow row(long billId, long entryId) {
        ListSelectedRow row = new ListSelectedRow(billId);
        // Setting the entry key narrows the selection to that one row of the bill.
        row.setEntryPrimaryKeyValue(entryId);
        return row;
    }

    static List<DynamicObject> targets(ConvertOperationResult result) {
        return result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, null);
    }

    /** source bill number to its rows left out, with their messages */
    static Map<String, Map<Object, String>> leftOut(ConvertOperationResult result) {
        Map<String, Map<Object, String>> leftOut = new LinkedHashMap<>();
        for (SourceBillReport report : result.getBillReports()) {
            // Only bills with left-out rows are kept, in report order, as the map is a
            // LinkedHashMap.
            if (!report.getLeftOutRows().isEmpty()) {
                leftOut.put(report.getBillNo(), report.getLeftOutRows());
            }
        }
        return leftOut;
    }

    /** the quantity of each row of an entry, as plain text */
    static List<String> qtys(DynamicObject bill, String entry, String field) {
        List<String> qtys = new ArrayList<>();
        // stripTrailingZeros then toPlainString gives "3" for 3.00 and "22.6" for 22.60, so
        // expected lists need no scale; a null field throws.
        bill.getDynamicObjectCollection(entry).forEach(row -> qtys.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString()));
        return qtys;
    }
}
