/*
 * Converts a string to toneless lowercase pinyin one character at a time and copies all other
 * characters through unchanged, so "中a" gives "zhonga" with no separator between syllables.
 */
package com.minonix.iportal.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(小写无声调)，其他字符原样保留
 */
public class PingYinUtil {
	public static String getPingYin(String src) {
		if (src == null) {
			return "";
		}
		// Lowercase output with no tone marks, and ü written as v.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : src.toCharArray()) {
			String[] py = null;
			// Only characters in the basic CJK block U+4E00–U+9FA5 are looked up; letters, digits,
			// punctuation and ideographs outside that block are kept as they are.
			if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
				try {
					py = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// If the format is rejected, py stays null and the character is appended
					// unchanged.
					SeuLogUtil.error(e);
				}
			}
			// A character with several readings contributes only the first reading the library
			// returns, which need not fit the word it appears in.
			sb.append(py != null && py.length > 0 ? py[0] : Character.toString(c));
		}
		return sb.toString();
	}
}
