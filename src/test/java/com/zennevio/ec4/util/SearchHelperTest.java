package com.zennevio.ec4.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class SearchHelperTest {

	private int[] names, phones;
	private Hashtable<Integer, String> strings;
	private Hashtable<Integer, int[]> positions;

	@Test
	public void findsNamesByPinyinAndPhoneNumbers() {
		SearchHelper helper = SearchHelper.getInstance();
		helper.setOnSearchResultListener(new SearchHelper.OnSearchResultListener() {
			@Override
			public void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> s, Hashtable<Integer, int[]> p) {
				names = nameHits;
				phones = phoneHits;
				strings = s;
				positions = p;
			}
		});
		helper.resetTree();
		helper.addContact("张三", 0, new String[] { "13800138000", "zhangsan" });
		helper.addContact("李四", 1, new String[] { "13912345678" });
		helper.addContact("Tom 王", 2, (String[]) null);

		helper.searchContact("zs");
		assertArrayEquals(new int[] { 0 }, names);
		assertEquals("zhang/san", strings.get(0));
		assertArrayEquals(new int[] { 0, 6 }, positions.get(0));

		helper.searchContact("zhangs");
		assertArrayEquals(new int[] { 0 }, names);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 6 }, positions.get(0));

		helper.searchContact("四");
		assertArrayEquals(new int[] { 1 }, names);
		assertEquals("li/si", strings.get(1));

		helper.searchContact("tw");
		assertArrayEquals(new int[] { 2 }, names);
		assertEquals("tom/wang", strings.get(2));

		helper.searchContact("2345");
		assertArrayEquals(new int[0], names);
		assertArrayEquals(new int[] { 1 }, phones);
		assertEquals("13912345678/", strings.get(1));
		assertArrayEquals(new int[] { 4, 5, 6, 7 }, positions.get(1));

		helper.searchContact("xyz");
		assertEquals(0, names.length + phones.length);
	}
}
