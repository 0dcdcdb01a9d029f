package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Merge control: the members that are not merged under a parent.
 */
public class MergeControlHelper {

    /**
     * The bcm_mergecontrol records of that scope: member number → (member number, parent number).
     */
    public static HashMultimap<String, Pair<String, String>> getCancelMergeDataByModel(long modelId, long scenarioId, long yearId, long periodId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        HashMultimap<String, Pair<String, String>> pairs = HashMultimap.create();
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergecontrol", "member, parent", qf.toArray())) {
            pairs.put(row.getString("member"), new Pair<>(row.getString("member"), row.getString("parent")));
        }
        return pairs;
    }
}
