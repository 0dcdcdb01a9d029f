/*
 * Wraps one member for scripts: its number, the ScriptDimension it belongs to and its record id.
 * The tree node is looked up on demand through MemberReader with the outline's model. Navigation
 * methods read that node and wrap the nodes they find through create, so each result is again the
 * member type that fits the dimension. The is* checks go to the dimension by number. The
 * number-only constructor leaves dimension null and id 0, while the outline and navigation methods
 * read dimension.
 */
package kd.fi.bcm.computing;


import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberICNode;

/**
 * A dimension member as rule scripts see it.
 */
@KSObject
public class ScriptMember extends ScriptNode {

    private ScriptDimension dimension;
    private long id;

    public ScriptMember(String number) {
        super(number);
    }

    public ScriptMember(String number, ScriptDimension dimension, long id) {
        super(number);
        this.dimension = dimension;
        this.id = id;
    }

    /**
     * An Entity member comes back as an entity node, an InternalCompany member as an IC node.
     */
    public static ScriptMember create(String number, ScriptDimension dimension, long id) {
        // Switches on the dimension number: Entity and InternalCompany get their own node types,
        // and every other dimension gets a plain ScriptMember.
        switch (dimension.getNumber()) {
            case PresetConstant.ENTITY_DIM:
                return new ScriptMemberEntityNode(number, dimension, id);
            case PresetConstant.INTERNALCOMPANY_DIM:
                return new ScriptMemberICNode(number, dimension, id);
            default:
                return new ScriptMember(number, dimension, id);
        }
    }

    public static ScriptMember extCreate(String number, ScriptDimension dimension, long id) {
        // Always builds an ext-dimension node, whatever the dimension number; the second overload
        // also passes an ext model number.
        return new ScriptMemberExtDimensionNode(number, dimension, id);
    }

    public static ScriptMember extCreate(String number, ScriptDimension dimension, long id, String extModelNumber) {
        return new ScriptMemberExtDimensionNode(number, dimension, id, extModelNumber);
    }

    public long getId() {
        return id;
    }

    public ScriptDimension getDimension() {
        return dimension;
    }

    @Override
    public IOutline getOutline() {
        return dimension.getOutline();
    }

    /**
     * The member's tree node; an ext field's node is its bcm_structofextend record.
     */
    public IDNumberTreeNode getIDNumberTreeNode() {
        // Ext-field members are not in member trees, so a fresh node is made over the cached
        // bcm_structofextend record; it has no parent and no children.
        if (this instanceof ScriptMemberExtDimensionNode) {
            return new IDNumberTreeNode(BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_structofextend"));
        }
        // Looked up by id in the member entity of this dimension, so a shared occurrence returns
        // itself, not the main node.
        return getIDNumberTreeNode(getOutline().getModelNum(), DimEntityNumEnum.getEntityNumByNumber(dimension.getNumber()), id);
    }

    public IDNumberTreeNode getIDNumberTreeNode(String modelNum, String entityNum, long id) {
        return MemberReader.findMemberById(entityNum, modelNum, id);
    }

    /**
     * The last segment of the member's long number.
     */
    public String lastNumOf() {
        String longNumber = getIDNumberTreeNode().getLongNumber();
        // Example: long number Entity!A!B gives B; with no '!', lastIndexOf gives -1 and the whole
        // string is kept.
        return longNumber.substring(longNumber.lastIndexOf('!') + 1);
    }

    /**
     * Base (leaf) members under this member.
     */
    @KSMethod
    public ScriptMember[] base() {
        // Every descendant at any depth that has no children of its own; a leaf member returns an
        // empty array.
        return toMembers(getIDNumberTreeNode().getAllChildren(4).stream().filter(node -> node.getChildren().isEmpty()).toArray(IDNumberTreeNode[]::new));
    }

    @KSMethod
    public ScriptMember[] children() {
        return toMembers(getIDNumberTreeNode().getChildren().toArray(new IDNumberTreeNode[0]));
    }

    @KSMethod
    public ScriptMember[] descendant() {
        return toMembers(getIDNumberTreeNode().getAllChildren(4).toArray(new IDNumberTreeNode[0]));
    }

    /**
     * This member first, then its descendants.
     */
    @KSMethod
    public ScriptMember[] hierarchy() {
        // Makes an array one longer than the descendants, puts this member first and copies the
        // descendants after it in tree order.
        ScriptMember[] descendant = descendant();
        ScriptMember[] hierarchy = new ScriptMember[descendant.length + 1];
        hierarchy[0] = this;
        System.arraycopy(descendant, 0, hierarchy, 1, descendant.length);
        return hierarchy;
    }

    /**
     * The parent of this occurrence, or null for a root member.
     */
    @KSMethod
    public ScriptMember parent() {
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        // Uses this occurrence's parent, not the main node's, and wraps it through create, so the
        // parent of an Entity member is again an entity node.
        return parent == null ? null : create(parent.getNumber(), dimension, parent.getId());
    }

    /**
     * Whether this member is a direct child of the given one.
     */
    @KSMethod
    public boolean isChild(String memberNumber) {
        // Compares by numbers through the dimension rather than through this member's node.
        return dimension.isChild(number, memberNumber);
    }

    @KSMethod
    public boolean isChild(ScriptMember scriptMember) {
        return isChild(scriptMember.getNumber());
    }

    @KSMethod
    public boolean isDescendant(String memberNumber) {
        return dimension.isDescendant(number, memberNumber);
    }

    @KSMethod
    public boolean isDescendant(ScriptMember scriptMember) {
        return isDescendant(scriptMember.getNumber());
    }

    /**
     * Whether this member is the given one or under it.
     */
    @KSMethod
    public boolean isHierarchy(String memberNumber) {
        return dimension.isHierarchy(number, memberNumber);
    }

    @KSMethod
    public boolean isHierarchy(ScriptMember scriptMember) {
        return isHierarchy(scriptMember.getNumber());
    }

    private ScriptMember[] toMembers(IDNumberTreeNode[] nodes) {
        ScriptMember[] members = new ScriptMember[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            // Each wrapped node keeps this member's dimension but gets its own id, so results may
            // include shared occurrences.
            members[i] = create(nodes[i].getNumber(), dimension, nodes[i].getId());
        }
        return members;
    }
}
