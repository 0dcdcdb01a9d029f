/*
 * Gives business-rule scripts a member of an extension dimension, which the code treats as a field
 * of an extension data model. Script calls in() and like() build a one-item XDMScopeInfo filter on
 * this member's number, and getCompareCondition() and getEmptyOrNotEmptyCondition() build
 * comparison and emptiness filters. The getColValue, getColSum and getColSumSet methods pass a
 * model number and such a scope, together with the outline and this member's number, to static
 * methods of ScriptBuiltinExtHelper through InvokeUtils. Property names that scripts read but the
 * class does not define are mapped onto properties of the member's tree node.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * businessScript: 脚本端拓展维度成员<br>
 *
 */
public class ScriptMemberExtDimensionNode extends ScriptMember {
		private static final String IN = "in";
		private static final String LIKE = "like";
		/**
		 * Extension data model number, set only by the four-argument constructor;
		 * getCompareCondition reads it only to fill its error message.
		 */
		private String dataModelNum;
		
		public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension, Long id, String extendsmodelNumber) {
			super(number, dimension, id.longValue());
			this.dataModelNum = extendsmodelNumber;
		}
		
		public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension, Long id) {
			super(number, dimension, id.longValue());
		}
		
		@Override
		public Object __getUndefinedProperty(String propertyName) {
			// Null or empty names go straight to the parent lookup, so the tree node is never read
			// for them.
			if(propertyName==null || propertyName.isEmpty()) {
				return super.__getUndefinedProperty(propertyName);
			}
			// Names match ignoring case, so "GroupType" also lands here; each value is read from
			// the tree node and turned into text with toString(), so the property must be present.
			if("grouptype".equalsIgnoreCase(propertyName)) {
				return getIDNumberTreeNode().getProperty("grouptype").toString(); //实体类型
			}
			if("isCon".equalsIgnoreCase(propertyName)) {
				// Boolean.valueOf yields true only for the text "true" in any case; any other
				// stored text gives false. The same holds for isElim below.
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("isparticipmerge").toString());//是否参与合并
			}
			if("isElim".equalsIgnoreCase(propertyName)) {
				return Boolean.valueOf(getIDNumberTreeNode().getProperty("isaccountoffset").toString());
			}
			if("exchangeRate".equalsIgnoreCase(propertyName)) {
				// An empty exchange value comes back as the string "0"; otherwise the stored text
				// is returned as a String, not a number.
				return StringUtils.isEmpty(getIDNumberTreeNode().getProperty("exchange").toString())?"0":getIDNumberTreeNode().getProperty("exchange").toString();
			}
			return super.__getUndefinedProperty(propertyName);
		}
		
		private Map<String, String> getDBPropertyMapByDimId(long id) {
			Long modelId = MemberReader.findModelIdByNum(this.getOutline().getModelNum());
			DynamicObjectCollection defineProps = QueryServiceHelper.query("bcm_definedproperty", "number,propertyn", 
							new QFilter[] { new QFilter("model","=",modelId),
											new QFilter("dimension", "=", id)});
			return defineProps.stream().collect(Collectors.toMap(k->k.getString("number"), v->v.getString("propertyn")));
		}

		/**
		 * Only the exact lowercase "in" selects the in condition; anything else, including "IN" or
		 * null, becomes like. Every given name is added as a value of the single filter.
		 */
		public XDMScopeInfo queryCondition(String condition, String... memberNames)
		{
			XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
			List<XDMDimensionFilterItem> list=new ArrayList<>();
			filterItem.setName(getNumber());
			filterItem.getValues().addAll(Arrays.asList(memberNames));
			if (IN.equals(condition)) {
				filterItem.setCondition(IN);
			} else {
				filterItem.setCondition(LIKE);
			}

			list.add(filterItem);
			return new XDMScopeInfo(list);
		}

		/**
		*
		* businessScript:
		* <p> in( num1, num2, ...)
		* <p> a.A.in('t')
		* <p> 按给定成员编码构造 in 过滤范围
		*
		* @param memberNames 成员编码
		* @return XDMScopeInfo
		*/
		@KSMethod
		public XDMScopeInfo in(String... memberNames){
			return queryCondition(IN,memberNames);
		}

		/**
		 *
		 * businessScript:
		 * <p> like( memberNumber1, memberNumber2,...)
		 * <p> a.A.like('abc') // num like 'abc'
		 * <p> 获取成员编码形式一组成员的范围
		 *
		 * @param memberName 成员编码
		 * @return XDMScopeInfo
		 */
		@KSMethod
		public XDMScopeInfo like(String... memberName) {
			return queryCondition(LIKE, memberName);
		}
		
		/**
		 * 扩展实体获取维度成员取值
		 * 
		 * @param datamodelNum
		 *            -数据模型编码
		 * @param xdmScopeInfo
		 *            -条件
		 */
		public Object[] getColValue(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
			// Unlike getColSum and getColSumSet, this passes the member id as well as its number,
			// and casts the helper's result to Object[].
			Object[] params = new Object[] {this.getOutline(),this.getId(),this.number,datamodelNum,xdmScopeInfo};
			return (Object[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColValue",
					params);
		}

		public Object getColValue(String dataModelNum, String investOrg, String investedOrg, String ownType,
								  boolean isCustomed, Map<String, String> dimMap, String mergeOrg) {
			// Forwards the outline, id and number, then every caller argument in its declared
			// order, and returns the helper's result without a cast.
			Object[] params = new Object[] {this.getOutline(),this.getId(),this.number,dataModelNum,investOrg, investedOrg,
					ownType, isCustomed, dimMap, mergeOrg};
			return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColValue",
					params);
		}
		
		/**
		 * 扩展实体获取维度成员取值 汇总
		 * 
		 * @param datamodelNum
		 *            -数据模型编码
		 * @param xdmScopeInfo
		 *            -条件
		 */
		public BigDecimal getColSum(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
			// No member id is passed here; the helper's result is cast to BigDecimal, and
			// getColSumSet below sends the same arguments but casts to ScriptObject.
			Object[] params = new Object[] {this.getOutline(),this.number,datamodelNum,xdmScopeInfo};
			return (BigDecimal) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSum",
					params);
		}
		
		/**
		 * 扩展实体获取维度成员取值 汇总集合
		 * 
		 * @param datamodelNum
		 *            -数据模型编码
		 * @param xdmScopeInfo
		 *            -条件
		 */
		public ScriptObject getColSumSet(String datamodelNum, XDMScopeInfo xdmScopeInfo) {
			Object[] params = new Object[] {this.getOutline(),this.number,datamodelNum,xdmScopeInfo};
			return (ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getColSumSet",
					params);
		}
		
		public XDMScopeInfo getCompareCondition(String value, String condition) {

			XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
			// Loads this member's bcm_structofextend record by id; with no record the method skips
			// to the final throw.
			DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache( getId(), "bcm_structofextend");
			List<XDMDimensionFilterItem> list=new ArrayList<>();
			if(dyo != null) {
				String fieldmapped = dyo.getString("fieldmapped");
				// Fields whose mapped column contains textext are rejected before any filter is
				// built.
				if (fieldmapped.contains("textext")) {
					throw new BizRuleException(String.format(ResManager.loadKDString("%s字段不可用来比较", "ScriptMemberExtDimensionNode_3", "fi-bcm-computing", new Object[0]), new Object[]{number}));
				}
				// The filter name is the structure record's number, not getNumber() as in the
				// other filter builders.
				filterItem.setName(dyo.getString("number"));
				if(fieldmapped.contains("dateext")) {
					// If the date conversion yields null, the scope returned has no filter items
					// at all.
					Object o = DateTimeUtils.trans2DateFilter4BizRule(value);
					if (o == null) {
						return new XDMScopeInfo(list);
					}
					filterItem.getValues().add(o);
				}else {
					filterItem.getValues().add(value);
				}
				// The condition is used as given, with no check against in or like.
				filterItem.setCondition(condition);
				list.add(filterItem);
				return new XDMScopeInfo(list);
			}
			throw new BizRuleException(String.format(ResManager.loadKDString("字段“%1$s”不属于拓展数据模型“%2$s”。", "ScriptMemberExtDimensionNode_1", "fi-bcm-computing", new Object[0]), this.number,dataModelNum));
			
		}
		public XDMScopeInfo getEmptyOrNotEmptyCondition(String condition) {

			// The filter holds a name and condition but no values, since an emptiness test needs
			// no operand.
			XDMDimensionFilterItem filterItem = new XDMDimensionFilterItem();
			List<XDMDimensionFilterItem> list=new ArrayList<>();
			filterItem.setName(getNumber());
			filterItem.setCondition(condition);
			list.add(filterItem);
			return new XDMScopeInfo(list);
			
		}
		
		
		
}
