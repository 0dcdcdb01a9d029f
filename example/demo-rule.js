// 演示规则：成员访问、范围与汇总
print("维度", Entity.number, "成员数", Entity.members.length);
print("A 的父级", Entity.A.parent(), "币种", Entity.A.EC, "父级币种", Entity.A.PC);
print("长编码", Entity["!Root!P!A"], Entity("B"), Entity.member("A", "CS2").parents());
print("A 是 P 的子级", Entity.A.isChild("P"), "A 在 Root 之下", Entity.isDescendant("A", "Root"));
print("资产科目", Account.within("AccType", "Asset"), Account.properties());
print("A 的变更记录", Entity.A.ctLog("2024-06-30"));
Account.agg(Entity.in("A", "B"), "TA");
print("已汇总 TA");
print("租赁合同金额", XDM.Lease.getColValue("Amount"), "合计", XDM.Lease.getColSum("Amount"));
print("P 的有效下级", Entity.P.validChildren());
