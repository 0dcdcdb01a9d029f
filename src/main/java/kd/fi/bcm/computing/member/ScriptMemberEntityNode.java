/*
 * Exposes a member of an entity dimension to rule scripts, resolving extra properties from its
 * tree node and offering entity-specific lookups. validBase, validChildren and validDescendant
 * share one path: take the related members, keep those whose organisation version is effective for
 * the context's year, period and scenario, then drop those cut off by not-merge pairs below a
 * parent number. Results are memoised in ScriptCache under a key built from the dimension number
 * and member id. parents and commonParent work on cached tree nodes and long numbers. ctLog turns
 * the member's business change rows into CTLog script objects.
 */
package kd.fi.bcm.computing.member;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.HashMultimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/***
 * Script member of the entity dimension, exposing entity specific properties.
 *
 */
@KSObject
public class ScriptMemberEntityNode extends ScriptMember {
    /**
     * Formats change-record dates; the pattern matches the one ctLog(String) checks, so
     * zero-padded date strings from both sides compare correctly as plain text.
     */
    private final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

    public ScriptMemberEntityNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    /**
     * Property names are matched case-insensitively; null, empty and unmatched names fall through
     * to the superclass lookup.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
            return super.__getUndefinedProperty(propertyName);
        }
        if ("PC".equalsIgnoreCase(propertyName)) {
            // currency of the parent node
           return this.getIDNumberTreeNode().getParent().getCurrency();
        }
        if ("EC".equalsIgnoreCase(propertyName)) {
            // currency of this entity
            return this.getIDNumberTreeNode().getCurrency();
        }
        if ("IsIC".equalsIgnoreCase(propertyName)) {
            // The stored isinnerorg flag is loaded lazily through the tree node and cast to
            // Boolean.
            Boolean isIC = (Boolean) this.getIDNumberTreeNode().loadAndConsumerProp("isinnerorg", dyna -> dyna.getBoolean("isinnerorg"));
            // A flagged member is checked further only when scope items exist:
            // BizRuleUtil.isValidIC is called by reflection with the model number, the p1 of the
            // scenario, year and period scope pairs, and this member's number. Otherwise the
            // stored flag is returned as is.
            if (isIC && this.getOutline().getComputingContext().getScopeItems() != null) {
                Object[] params = {
                        this.getOutline().getModelNum(),
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                        getNumber()
                };
                return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidIC", params);
            } else {
                return isIC;
            }
        }
        if ("isDependent".equalsIgnoreCase(propertyName)) {
            // Returns the stored isindependentorg flag exactly as loaded.
            return this.getIDNumberTreeNode().loadAndConsumerProp("isindependentorg", dyna -> dyna.getBoolean("isindependentorg"));
        }
        if ("controlOrg".equalsIgnoreCase(propertyName)) {
            // An id of zero means no ctrlorg is set and yields null; any other id is resolved in
            // the entity table for this dimension and wrapped with that same id.
            Long id = (Long) this.getIDNumberTreeNode().loadAndConsumerProp("ctrlorg.id", dyna -> dyna.getLong("ctrlorg.id"));
            if (id != 0) {
                IDNumberTreeNode node = this.getIDNumberTreeNode(getOutline().getModelNum(), DimEntityNumEnum.getEntityNumByNumber(this.getDimension().getNumber()), id);
                return ScriptMember.create(node.getNumber(), this.getDimension(), id);
            } else return null;
        }
        if ("cslNum".equalsIgnoreCase(propertyName)) {
            // Returns the node's cslscheme property unchanged.
            return this.getIDNumberTreeNode().getProperty("cslscheme");
        }
        return super.__getUndefinedProperty(propertyName);
    }

    /**
     * Joins parent and own number with an underscore, e.g. parent G01 and member E02 give
     * "G01_E02"; a node without a parent gives null.
     */
    @KSMethod
    public String getVirtualEntity() {
        IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
        if (parent != null) {
            return String.format("%s_%s", parent.getNumber(), number);
        }
        return null;
    }

    /**Base members that are effective in the current context and not excluded by merge control.
     * @return ScriptMember array
     */
    @KSMethod
    public ScriptMember[] validBase() {
        // The key has no separator, e.g. dimension Entity and id 12 give "validBase_Entity12". The
        // effective filter runs first so merge exclusion sees only effective members, with this
        // member's number as the parent.
        return (ScriptMember[]) ScriptCache.getCacheOf("validBase_" + this.getDimension().getNumber() + this.getId(), () -> {
            ScriptMember[] base = this.base();
            ScriptMember[] effectiveMembers = getEffectiveMembers(base, this.getDimension());
            return ScriptMemberEntityNode.excludeNotMergeEntity(false,effectiveMembers,getNumber(), getDimension());
        });
    }

    /**Children that are effective in the current context and not excluded by merge control.
     * @return ScriptMember array
     */
    @KSMethod
    public ScriptMember[] validChildren() {
        // Same pipeline as validBase but starting from the direct children, cached under its own
        // key prefix.
        return (ScriptMember[]) ScriptCache.getCacheOf("validChildren_" + this.getDimension().getNumber() + this.getId(), () -> {
            ScriptMember[] children = this.children();
            ScriptMember[] effectiveMembers = getEffectiveMembers(children, this.getDimension());
            return ScriptMemberEntityNode.excludeNotMergeEntity(false,effectiveMembers,getNumber(), getDimension());
        });
    }

    /**Keeps only the members whose organisation is effective for the current year, period and scenario.
     *
     * @param allMembers
     * @param dimension
     * @return
     */
    public static ScriptMember[] getEffectiveMembers(ScriptMember[] allMembers, ScriptDimension dimension) {
        // Members are matched to the loaded organisations by id, not number, and the loop walks
        // the input array so order is preserved. If nothing is effective, the result is an empty
        // array.
        List<ScriptMember> newlist = new ArrayList<>();
        List<String> orgNumberList = Arrays.stream(allMembers).map(member -> member.getNumber()).collect(Collectors.toList());
        List<DynamicObject> effectiveOrg = getEffectiveOrg(orgNumberList, dimension);
        if(CollectionUtils.isNotEmpty(effectiveOrg)){
            Map<Long, String> map = effectiveOrg.stream().collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
            // keep the original order of the members
            for (ScriptMember scriptNode: allMembers) {
                if(map.containsKey(scriptNode.getId())){
                    newlist.add(scriptNode);
                }
            }
        }
        return newlist.toArray(new ScriptMember[0]);
    }

    /**
     * Reads the model id and the year, period and scenario ids from the context's common params,
     * loads matching entity tree rows ordered by dseq, then hands them to the versioning filter.
     */
    private static List<DynamicObject> getEffectiveOrg(List<String> orgNumberList, ScriptDimension dimension) {
        long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
        // Each pair's p1 is unboxed here, so it must hold the member id.
        long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
        long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;
        long sceneId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
        QFBuilder qf = new QFBuilder("number", "in", orgNumberList);
        qf.add("model", "=", modelId);
        qf.add("isexchangerate", "=", false);
        String selectStr = "id, name, number,longnumber, bizchangerds.changetype, bizchangerds.bizeffdate";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "dseq");
        // Copied into an ArrayList because the array view from Arrays.asList is fixed-size and the
        // reflective filter edits the list in place.
        List<DynamicObject> orgList = new ArrayList<>(Arrays.asList(orgs));
        Object[] params = {orgList, modelId, yearId, periodId, sceneId};
        // filters orgList in place by the organisation version
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.dimension.util.EntityVersioningUtil", "filterVersionOrgTree", params);
        return orgList;
    }

    /**Descendants that are effective in the current context and not excluded by merge control.
     * @return ScriptMember array
     */
    @KSMethod
    public ScriptMember[] validDescendant() {

        // Same pipeline as validBase over all descendants, except the parent number passed to the
        // merge exclusion is lastNumOf() rather than getNumber().
        return (ScriptMember[]) ScriptCache.getCacheOf("validDescendant_" + this.getDimension().getNumber() + this.getId(), () -> {
            ScriptMember[] descendant = descendant();
            ScriptMember[] effectiveMembers = getEffectiveMembers(descendant, this.getDimension());
            return ScriptMemberEntityNode.excludeNotMergeEntity(false,effectiveMembers,lastNumOf(), getDimension());
        });
    }

    /**
     * Removes the members that are marked as not merged below the given parent.
     *
     * @param isExistPredicate whether a depth predicate is present
     * @param members
     * @param parentNum number of the parent node
     * @return
     */
    public static ScriptMember[] excludeNotMergeEntity(boolean isExistPredicate,
                                             ScriptMember[] members,
                                             String parentNum,
                                             ScriptDimension dimension) {
        // Null or empty input is returned unchanged, skipping the query below.
        if (members == null || members.length <= 0) {
            return members;
        }
        long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
        long scenarioId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
        long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
        long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;

        Object[] params = {modelId, scenarioId, yearId, periodId};
        // The not-merge pairs for this model, scenario, year and period are fetched by reflection,
        // keyed by member number; each pair's p2 is compared with parent numbers. With none, the
        // input is returned as is, and the duplicate removal at the end does not happen.
        HashMultimap<String, Pair<String, String>> allNotMergePairs = (HashMultimap<String, Pair<String, String>>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.mergecontrol.MergeControlHelper", "getCancelMergeDataByModel",params);
        if (allNotMergePairs == null || allNotMergePairs.isEmpty()) {
            return members;
        }
        List<ScriptMember> membList = new ArrayList<>(members.length);
        // Groups members by number, since one number can appear more than once when it sits under
        // several parents.
        HashMultimap<String, ScriptMember> mergeSet = HashMultimap.create();
        for (ScriptMember m : members) {
            mergeSet.put(m.getNumber(), m);
        }
        // not-merge pairs that concern the given members only
        HashMultimap<String, Pair<String, String>> compareNotMergeSet = HashMultimap.create();
        // keys() yields a number once per member, but putAll into a set multimap ignores repeats,
        // so the result is the same.
        for (String membNum : mergeSet.keys()) {
            if(allNotMergePairs.containsKey(membNum)){
                compareNotMergeSet.putAll(membNum, allNotMergePairs.get(membNum));
            }
        }
        // First pass: a number group is dropped only when every member in it is matched by a pair
        // and the path or member count equals the pair count; groups without pairs are kept whole.
        for (Map.Entry<String, Collection<ScriptMember>> entry : mergeSet.asMap().entrySet()) {
            if(compareNotMergeSet.containsKey(entry.getKey())){
                Set<Pair<String, String>> pairSet = compareNotMergeSet.get(entry.getKey());
                boolean isInvalidate = entry.getValue().stream().allMatch(m -> {
                    ScriptMember parent = m.parent();
                    if (parent!=null) {
                        return pairSet.stream().anyMatch(p -> p.p2.equals(parent.getNumber()));
                    }else{
                        // A member with no parent counts as matched if a pair's p2 is parentNum
                        // itself or passes dimension.isDescendant(p2, parentNum).
                        return pairSet.stream().anyMatch(p -> p.p2.equals(parentNum) || dimension.isDescendant(p.p2,parentNum));
                    }
                });
                // With a predicate, paths are counted instead: the main node plus share nodes
                // whose parent is parentNum or below it. E.g. two such paths and two pairs drop
                // the member, while two paths and one pair keep it. Without share nodes, the
                // allMatch result stands.
                if(isExistPredicate){
                    IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), entry.getKey());
                    if(currentMember.getShareNodes() != null){
                        int i = 0;
                        // count the share nodes located below the parent
                        for (IDNumberTreeNode m : currentMember.getShareNodes()) {
                            if(dimension.isDescendant(m.getParent().getNumber(), parentNum) || m.getParent().getNumber().equals(parentNum)) {
                                i++;
                            }
                        }
                        if (dimension.isDescendant(currentMember.getParent().getNumber(), parentNum) || currentMember.getParent().getNumber().equals(parentNum)) {
                            i++;
                        }
                        isInvalidate = (isInvalidate && (i == pairSet.size()));
                    }
                } else{
                    // E.g. number E1 present twice with two matching pairs is dropped; with only
                    // one pair it is kept.
                    isInvalidate = isInvalidate && (entry.getValue().size() == pairSet.size());
                }
                if(!isInvalidate){
                    membList.addAll(entry.getValue());
                }
            } else{
                membList.addAll(entry.getValue());
            }
        }
        // Second pass over the survivors, checking every path of each member, main node and share
        // nodes alike, up toward parentNum.
        Iterator<ScriptMember> it = membList.iterator();
        while(it.hasNext()){
            ScriptMember p = it.next();
            // a member may have several parents; it is kept if any path below the parent is merged
            List<IDNumberTreeNode> list = new ArrayList<>(4);
            IDNumberTreeNode currentMember = MemberReader.findEntityMemberByNum(dimension.getOutline().getModelNum(), p.getNumber());
            list.add(currentMember);
            if(currentMember.getShareNodes() != null){
                list.addAll(currentMember.getShareNodes());
            }
            // Keeps only paths whose long number has parentNum above the member, a top-level
            // parentNum included. If no path is left, the loop below never runs, isInvalidate
            // stays true, and the member is removed.
            list.removeIf(m-> !("!" + m.getLongNumber()).contains("!" + parentNum + "!"));
            boolean isInvalidate = true;
            for (IDNumberTreeNode m : list) {
                IDNumberTreeNode temp = m;
                boolean tempBoolean = false;
                // Walks up from the node while it has a parent and is parentNum or below it. The
                // path counts as cut when some node on the way has a pair whose p2 is that node's
                // own parent, itself within parentNum.
                while(temp != null && temp.getParent() != null && isValidateMember(parentNum, dimension, temp.getNumber())){
                    if(allNotMergePairs.containsKey(temp.getNumber())){
                        Set<Pair<String, String>> set = allNotMergePairs.get(temp.getNumber());
                        for (Pair<String, String> np: set) {
                            if(isValidateMember(parentNum, dimension, np.p2) && temp.getParent() != null && temp.getParent().getNumber().equals(np.p2)){
                                tempBoolean = true;
                                break;
                            }
                        }
                        if(tempBoolean){
                            break;
                        }
                    }
                    temp = temp.getParent();
                }
                // A member is removed only when every remaining path is cut.
                isInvalidate = isInvalidate && tempBoolean;
            }
            if(isInvalidate){
                it.remove();
            }
        }
        // remove members with duplicate numbers
        Map<String,ScriptMember> map=new HashMap<>(membList.size());
        membList.forEach(e->map.put(e.getNumber(),e));

        return map.values().toArray(new ScriptMember[0]);
    }

    /** Direct parents of this member.
     *
     */
    @KSMethod
    public ScriptMember[] parents() {
        // A null scheme disables scheme filtering in getAllNodes.
        return parents(null);
    }

    @KSMethod
    public ScriptMember[] parents(String cslscheme) {
        // Returns one parent per tree node of this number, share nodes first, then the main node,
        // each wrapped with the parent's number and id.
        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        List<IDNumberTreeNode> allNodes = getAllNodes(this.getDimension().getNumber(), modelNum, this.getNumber(), cslscheme);
        ScriptMember[] scriptMembers = new ScriptMember[allNodes.size()];
        for (int i = 0; i < allNodes.size(); i++) {
            IDNumberTreeNode parent = allNodes.get(i).getParent();
            scriptMembers[i] = ScriptMember.create(parent.getNumber(), this.getDimension(), parent.getId());
        }
        return scriptMembers;
    }



    @KSMethod
    public ScriptMember commonParent(String memNum) {
        // NotFoundTreeNode is the lookup's sentinel for an unknown number. A known number is
        // resolved through the dimension using this node's cslscheme property, then compared by
        // long number.
        IDNumberTreeNode otherNode = MemberReader.findEntityMemberByNum(this.getOutline().getModelNum(), memNum);
        if (otherNode != IDNumberTreeNode.NotFoundTreeNode) {
            ScriptMember otherMember = this.getDimension().member(memNum, (String) this.getIDNumberTreeNode().getProperty("cslscheme"));
            return commonParent(otherMember);
        } else return null;
    }

    @KSMethod
    public ScriptMember commonParent(ScriptMember scriptMember) {
        // Long numbers are paths joined by "!". A member whose long number has no "!" gets null.
        // The longest shared prefix picks the result: "G!A!E1" and "G!A!B!E2" share "G!A", giving
        // A, while "G!A" and "G!A!E1" give A itself.
        String otherLongNum = MemberReader.findEntityMemberById(this.getOutline().getModelNum(), scriptMember.getId()).getLongNumber();
        String thisLongNum = MemberReader.findEntityMemberById(this.getOutline().getModelNum(), this.getId()).getLongNumber();
        if (!otherLongNum.contains("!") || !thisLongNum.contains("!"))
            return null;
        else {
            String[] otherSplits = otherLongNum.split("[!]");
            String[] thisSplits = thisLongNum.split("[!]");
            int end = Math.min(thisSplits.length,otherSplits.length);
            // index of the last segment shared by both long numbers
            int index = -1;
            for (int i=0;i<end;i++) {
                if (!otherSplits[i].equals(thisSplits[i])) {
                    break;
                }
                ++index;
            }
            StringJoiner sj=new StringJoiner("!");
            for (int i=0;i<=index;i++){
                sj.add(otherSplits[i]);
            }
            IDNumberTreeNode node = MemberReader.findMemberByLongNumber(this.getOutline().getModelNum(), this.getDimension().getNumber(), sj.toString());
            // A prefix with no matching member yields null.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            return ScriptMember.create(node.getNumber(), this.getDimension(), node.getId());
        }
    }

    @KSMethod
    public CTLog[] ctLog() {
        // Returns every change record, with no date filter.
        return getCtLogs(this.getId()).toArray(new CTLog[0]);
    }

    /**
     * Loads the full entity row by id and turns each bizchangerds row into a CTLog. The code comes
     * from OrgBizChangeTypeEnum by changetype, and missing dates become empty strings.
     */
    private List<CTLog> getCtLogs(long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree");
        DynamicObjectCollection changes = entity.getDynamicObjectCollection("bizchangerds");
        List<CTLog> ctLogs=new ArrayList<>();
        for (DynamicObject change : changes) {
            OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue(change.getString("changetype"));
            String startDate=change.getDate("bizeffdate")==null ?"": dateFormat.format(change.getDate("bizeffdate"));
            String endDate=change.getDate("bizexpdate")==null ?"":dateFormat.format(change.getDate("bizexpdate"));
            ctLogs.add(new CTLog(changeType.getCode(),startDate,endDate));
        }
        return ctLogs;
    }

    @KSMethod
    public CTLog[] ctLog(String validDate) {
        try {
            // Strict parsing rejects strings that are not real yyyy-MM-dd dates, raising
            // BizRuleException with a localized message.
            DateUtils.parseDateStrictly(validDate,"yyyy-MM-dd");
        } catch (ParseException e) {
            throw new BizRuleException(ResManager.loadKDString("\u83b7\u53d6\u7ec4\u7ec7\u6210\u5458\u7684\u4e1a\u52a1\u53d8\u66f4\u8bb0\u5f55\u7684\u51fd\u6570ctLog\u53c2\u6570\u65e0\u6548\uff0c\u987b\u4f20\u5165\u683c\u5f0f\u4e3a\u201c2023-06-31\u201d\u7684\u65e5\u671f\u5b57\u7b26\u4e32\u3002",
                    "ScriptMemberEntityNode_1","fi-bcm-computing"));
        }
        List<CTLog> ctLogs = getCtLogs(this.getId());
        // Plain string comparison works because both sides use yyyy-MM-dd. E.g. for "2024-03-01",
        // a start of "2024-05-10" is dropped and "2024-03-01" is kept. An empty start date sorts
        // first, so it is kept; end dates are not checked.
        ctLogs.removeIf(ctLog->ctLog.StartDate.compareTo(validDate)>0);
        return ctLogs.toArray(new CTLog[0]);
    }

    /**
     * True when the number is parentNum itself or passes dimension.isDescendant(number,
     * parentNum).
     */
    private static boolean isValidateMember(String parentNum, ScriptDimension dimension, String currMembParent) {
        return currMembParent.equals(parentNum)||dimension.isDescendant(currMembParent, parentNum);
    }


    /**
     * Collects all tree nodes carrying the number, share nodes first and then the main node, from
     * the cached maps for this dimension. A given scheme must exist in bcm_cslscheme for the
     * model, otherwise a NullPointerException with a localized message is thrown. Its row is not
     * used further, and the nodes are then filtered on their cslscheme.number property.
     */
    private List<IDNumberTreeNode> getAllNodes(String dimensionNumber, String modelNum, String entityMember, String cslscheme) {
        String entityNumber = DimEntityNumEnum.getEntityNumByNumber(dimensionNumber);
        long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<String, List<IDNumberTreeNode>> number2ShareNode;
        Map<String, IDNumberTreeNode> number2Node;
        if (StringUtils.isNotEmpty(cslscheme)) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", cslscheme);
            DynamicObject cslschemeDyo = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if (cslschemeDyo == null) throw new NullPointerException(ResManager.loadKDString("parents\u65b9\u6cd5\u6307\u5b9a\u7684\u7ec4\u7ec7\u89c6\u56fe\u7f16\u7801\u4e0d\u5b58\u5728\u3002","ScriptMemberEntityNode_0","fi-bcm-computing"));
        }
        number2ShareNode = MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityNumber, modelNum).get(dimensionNumber);
        number2Node = MemberReader.getAllNodeByNumberFromCache(entityNumber, modelNum).get(dimensionNumber);
        List<IDNumberTreeNode> allNodes = new ArrayList<>();
        if (number2ShareNode.containsKey(entityMember)) {
            allNodes.addAll(number2ShareNode.get(entityMember));
        }
        if (number2Node.containsKey(entityMember)) {
            allNodes.add(number2Node.get(entityMember));
        }
        if (StringUtils.isNotEmpty(cslscheme)) {
            return allNodes.stream().filter(node -> cslscheme.equals(node.getProperty("cslscheme.number"))).collect(Collectors.toList());
        }
        return allNodes;
    }

    /**
     * Holds one change record's code and start and end date strings, readable from scripts through
     * the getters, JSONField names or case-insensitive property access.
     */
    @KSObject
    static class CTLog implements ScriptObject {
        private String CTCode;
        private String StartDate;
        private String EndDate;
        public CTLog(String CTCode,String StartDate,String EndDate) {
            this.CTCode=CTCode;
            this.StartDate=StartDate;
            this.EndDate=EndDate;
        }
        @JSONField(name = "CTCode")
        public String getCTCode() {
            return CTCode;
        }
        @JSONField(name = "StartDate")
        public String getStartDate() {
            return StartDate;
        }
        @JSONField(name = "EndDate")
        public String getEndDate() {
            return EndDate;
        }
        @Override
         @KSMethod
        public Object __getUndefinedProperty(String propertyName) {
            if ("CTCode".equalsIgnoreCase(propertyName)){
                return CTCode;
            }else if ("StartDate".equalsIgnoreCase(propertyName)){
                return StartDate;
            }else if ("EndDate".equalsIgnoreCase(propertyName)){
                return EndDate;
            }
            return ScriptObject.super.__getUndefinedProperty(propertyName);
        }

        @KSMethod
        public Object __getUndefinedElement(Object element) {
            return __getUndefinedProperty(element.toString());
        }

        @Override
        @KSMethod
        public String toString() {
            return JSONObject.toJSONString(this);
        }
    }
}
