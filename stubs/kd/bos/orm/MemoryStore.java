/*
 * Stand-in for the host platform's database: every store entity is a list of records in memory,
 * loaded from a JSON data file.
 */
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();
    private static long maxId;

    /**
     * Replaces the store with a data file: entity name → list of records. Its "$refs" object names,
     * per field, the entity a numeric value of that field refers to; the value becomes that record.
     * An array of objects is an entry list.
     */
    public static void load(Path file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject refs = data.getJSONObject("$refs");
        TABLES.clear();
        maxId = 0;
        for (String entity : data.keySet()) {
            if (!entity.startsWith("$")) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object row : data.getJSONArray(entity)) {
                    rows.add(toRecord(entity, (JSONObject) row));
                }
                TABLES.put(entity, rows);
            }
        }
        TABLES.values().forEach(rows -> rows.forEach(row -> resolve(row, refs)));
    }

    private static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(entity);
        json.forEach((field, value) -> {
            if (value instanceof JSONArray) {
                DynamicObjectCollection entries = record.getDynamicObjectCollection(field);
                ((JSONArray) value).forEach(entry -> entries.add(toRecord(field, (JSONObject) entry)));
            } else {
                record.set(field, value);
            }
        });
        maxId = Math.max(maxId, record.getLong("id"));
        return record;
    }

    private static void resolve(DynamicObject record, JSONObject refs) {
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(entry -> resolve(entry, refs));
            } else if (value instanceof Number && refs != null && refs.containsKey(field.getKey())) {
                DynamicObject target = find(refs.getString(field.getKey()), ((Number) value).longValue());
                if (target != null) {
                    field.setValue(target);
                }
            }
        }
    }

    public static Set<String> entities() {
        return TABLES.keySet();
    }

    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        return rows(entity).stream().filter(row -> QFilter.testAll(filters, row)).collect(Collectors.toList());
    }

    public static DynamicObject find(String entity, Object id) {
        long key = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
        return rows(entity).stream().filter(row -> row.getLong("id") == key).findFirst().orElse(null);
    }

    /**
     * Inserts a record, with a new id when it has none, or replaces the record of its id.
     */
    public static void save(DynamicObject record) {
        List<DynamicObject> rows = rows(record.getEntityName());
        if (record.getLong("id") == 0) {
            record.set("id", ++maxId);
        }
        rows.removeIf(row -> row.getLong("id") == record.getLong("id"));
        rows.add(record);
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = query(entity, filters);
        rows(entity).removeAll(gone);
        return gone.size();
    }

    /**
     * Sorts records by the first field of an "a, b desc" order list, as the database would.
     */
    public static List<DynamicObject> order(List<DynamicObject> rows, String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.split(",")[0].trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> row.get(order[0]), Comparator.nullsFirst(QFilter::compareValues));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return rows;
    }
}
