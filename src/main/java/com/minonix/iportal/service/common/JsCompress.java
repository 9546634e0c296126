/*
 * Removes comments, leading and trailing whitespace and blank lines from a script: a character
 * scan copies code and quoted strings but skips comments, then each line is trimmed, empty ones
 * are dropped and every kept line ends with a newline.
 */
package com.minonix.iportal.service.common;

/**
 * 注入页面前去掉脚本中的注释、行首尾空白和空行(字符串内容不变，保留换行)
 */
public class JsCompress {
	public String compress(String js) {
		StringBuilder out = new StringBuilder(js.length());
		int n = js.length();
		char quote = 0;
		for (int i = 0; i < n; i++) {
			char c = js.charAt(i);
			char next = i + 1 < n ? js.charAt(i + 1) : 0;
			// Inside quotes everything is copied; a backslash copies the next character too, and '
			// or " strings also end at a newline while ` strings may span lines.
			if (quote != 0) {
				out.append(c);
				if (c == '\\' && next != 0) {
					out.append(next);
					i++;
				} else if (c == quote || c == '\n' && quote != '`') {
					quote = 0;
				}
			} else if (c == '"' || c == '\'' || c == '`') {
				quote = c;
				out.append(c);
			} else if (c == '/' && next == '*') {
				int end = js.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
			} else if (c == '/' && next == '/' && commentMayStart(out)) {
				while (i + 1 < n && js.charAt(i + 1) != '\n') {
					i++;
				}
			} else {
				out.append(c);
			}
		}
		StringBuilder result = new StringBuilder(out.length());
		for (String line : out.toString().split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				result.append(line).append('\n');
			}
		}
		return result.toString();
	}

	private boolean commentMayStart(StringBuilder out) {
		if (out.length() == 0) {
			return true;
		}
		char prev = out.charAt(out.length() - 1);
		return Character.isWhitespace(prev) || ";{}(),=:".indexOf(prev) >= 0;
	}
}
