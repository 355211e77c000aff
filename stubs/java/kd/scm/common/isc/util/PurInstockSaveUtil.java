// Stand-in for the integration cloud's save utility of the 采购入库单 that arrives from the outside ERP; the work is
// outside.IscBillSave's.
package kd.scm.common.isc.util;

import outside.IscBillSave;

public class PurInstockSaveUtil extends IscBillSave {
}
