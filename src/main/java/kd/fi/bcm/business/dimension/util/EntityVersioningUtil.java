package kd.fi.bcm.business.dimension.util;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Organisation versions: which organisations are effective in a year and period.
 */
public class EntityVersioningUtil {

    /**
     * Removes from orgs, in place, the organisations not effective at the end of that year and period.
     * An organisation's business-change records are those of every record of its number in the model.
     */
    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long sceneId) {
        Date endDate = getPeriodEndDate(yearId, periodId);
        Set<String> numbers = orgs.stream().map(org -> org.getString("number")).collect(Collectors.toSet());
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        Map<String, List<DynamicObject>> changes = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree", "number, bizchangerds.changetype, bizchangerds.bizeffdate", qf.toArray(), null)) {
            changes.computeIfAbsent(org.getString("number"), k -> new ArrayList<>()).addAll(org.getDynamicObjectCollection("bizchangerds"));
        }
        orgs.removeIf(org -> !isEffective(changes.getOrDefault(org.getString("number"), new ArrayList<>()), endDate));
    }

    /**
     * Effective: no record, or the latest record dated on or before endDate is not a disposal;
     * records that all start after endDate mean the organisation does not exist yet.
     */
    private static boolean isEffective(List<DynamicObject> changes, Date endDate) {
        if (changes.isEmpty()) {
            return true;
        }
        DynamicObject latest = null;
        for (DynamicObject change : changes) {
            Date date = change.getDate("bizeffdate");
            if (!date.after(endDate) && (latest == null || !date.before(latest.getDate("bizeffdate")))) {
                latest = change;
            }
        }
        return latest != null && OrgBizChangeTypeEnum.getEnumByValue(latest.getString("changetype")) != OrgBizChangeTypeEnum.DISPOSE;
    }

    /**
     * The last day of the Period member's month field in the Year member's year field.
     */
    private static Date getPeriodEndDate(long yearId, long periodId) {
        DynamicObject year = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        YearMonth month = YearMonth.of((int) year.getLong("year"), (int) period.getLong("month"));
        return Date.from(month.atEndOfMonth().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
