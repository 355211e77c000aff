// Stand-in for the platform's selected list rows, as the list hands them to an operation.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
