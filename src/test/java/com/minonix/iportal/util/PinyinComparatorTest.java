/*
 * Sorts friends by remark through PinyinComparator, then checks the resulting order and one pinyin
 * conversion.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;

import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.db.user.Friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Friends sort by the pinyin of their remark names. */
@RunWith(IPortalTestRunner.class)
public class PinyinComparatorTest {

	@SuppressWarnings("unchecked")
	@Test
	public void friendsSortByPinyin() {
		List<Friend> friends = new ArrayList<Friend>();
		for (String name : new String[] { "张三", "王五", "李四", "bob" }) {
			Friend f = new Friend();
			f.setRemark(name);
			friends.add(f);
		}
		Collections.sort(friends, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (Friend f : friends) {
			order.append(f.getRemark()).append(' ');
		}
		// The Latin name comes first, and the Chinese names follow in pinyin order: li, wang,
		// zhang.
		assertEquals("bob 李四 王五 张三 ", order.toString());
		assertEquals("zhangsan", PingYinUtil.getPingYin("张三"));
	}
}
