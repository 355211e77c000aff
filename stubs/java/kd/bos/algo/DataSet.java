// Stand-in for the platform's data set: rows read once, from the start to the end.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** an independent data set over the rows not read yet */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(position, rows.size())));
    }

    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> values = new HashSet<>();
        rows.forEach(row -> values.add(row.get(field)));
        return values.size();
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
