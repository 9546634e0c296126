/*
 * Holds ordered, multi-valued name/value pairs and converts them to and from one string such as
 * "a=1#b=2". Values are URL-encoded in the configured charset on output and decoded on parsing;
 * names are written as they are. parseParameters fills the map from a string and toString
 * serialises it back. Lookups and inserts lower-case names only while case-ignoring is on.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap {

	private static final String SPLIT_CHAR = "#";

	private static final String DEFAULT_CHARSET = "UTF-8";

	private String charset;
	/**
	 * Used as a regular expression when parsing and as literal text when serialising.
	 */
	private String split;

	// key值是否忽略大小写
	private boolean ignoreNameCace;

	/**
	 * LinkedHashMap keeps names in first-insertion order, which is the order toString writes them.
	 */
	private Map<String, List<String>> parameterValues = new LinkedHashMap<String, List<String>>();

	public ParameterMap(String charset, String split) {
		this.charset = charset;
		this.split = split;
	}

	public ParameterMap() {
		this(DEFAULT_CHARSET, SPLIT_CHAR);
	}

	public ParameterMap(String split) {
		this(DEFAULT_CHARSET, split);
	}

	public boolean isIgnoreNameCace() {
		return ignoreNameCace;
	}

	/**
	 * 设置key是否忽略大小写
	 * 
	 * @param ignoreNameCace
	 */
	public void setIgnoreNameCace(boolean ignoreNameCace) {
		this.ignoreNameCace = ignoreNameCace;
	}

	/**
	 * 解析bodyParameterStr,
	 * 设置bodyParameterStr解释与作用与其他信息交换处#,服务器端用#来表达数组中有多个值．
	 * 对需要设置的参数值可以进行URLEncode编码；
	 */
	public void parseParameters(String bodyParameterStr) {
		if (bodyParameterStr != null) {
			// Example: "a=x%20y#b=2#c" yields a -> "x y", b -> "2", c -> "".
			String[] mainParam = bodyParameterStr.split(split);
			for (String param : mainParam) {
				int equalSignIndex = param.indexOf("=");
				// A piece without '=' becomes a name with an empty value; blank pieces are ignored
				// by appendParameter.
				if (equalSignIndex == -1) {
					appendParameter(param, null);
				} else {
					// Only the first '=' splits the pair, so "k=a=b" gives value "a=b". The name
					// is trimmed, the value is not.
					String name = param.substring(0, equalSignIndex).trim();
					String value = param.substring(equalSignIndex + 1, param.length());
					try {
						value = URLDecoder.decode(value, charset);
						appendParameter(name, value);
					} catch (UnsupportedEncodingException e) {
						SeuLogUtil.error(e);
					}
				}
			}
		}
	}

	/**
	 * 获取对应的第一个参数值；
	 * 
	 * @param name
	 * @return
	 */
	public String getParameterValue(String name) {
		if (ignoreNameCace) {
			name = name.toLowerCase();
		}
		List<String> values = parameterValues.get(name);
		// Returns null when the name is absent and "" when it was stored without a value.
		if (values != null && values.size() > 0) {
			return values.get(0);
		}
		return null;
	}

	/**
	 * 设置key对应的value;
	 * 
	 * @param name
	 * @param value
	 */
	public void putParameter(String name, String value) {
		// Replaces every existing value for the name, unlike appendParameter. Blank names are
		// ignored and a null value is stored as "".
		if (name != null && name.trim().length() != 0) {
			if (value == null) {
				value = "";
			}
			if (ignoreNameCace) {
				name = name.toLowerCase();
			}
			List<String> values = new ArrayList<String>();
			values.add(value);
			parameterValues.put(name, values);
		}
	}

	public String[] getParameterValues(String name) {
		if (ignoreNameCace) {
			name = name.toLowerCase();
		}
		List<String> values = parameterValues.get(name);
		// Returns a new array of the values, or null when the name is absent.
		return values != null ? values.toArray(new String[values.size()]) : null;
	}

	/**
	 * 设置key对应的value;
	 * 相同的key,value会在数组中添加多个值；
	 * 
	 * @param name
	 * @param value
	 */
	public void appendParameter(String name, String value) {
		if (name != null && name.trim().length() != 0) {
			if (value == null) {
				value = "";
			}
			if (ignoreNameCace) {
				name = name.toLowerCase();
			}
			List<String> list = parameterValues.get(name);
			if (list == null) {
				list = new ArrayList<String>();
				parameterValues.put(name, list);
			}
			list.add(value);
		}
	}

	public Set<String> getAllNames() {
		// Key-set view backed by the map, so removing from it removes parameters.
		return parameterValues.keySet();
	}

	public Map<String, List<String>> getParameterMap() {
		// Returns the internal map itself; changes to it change this object.
		return this.parameterValues;
	}

	@Override
	public String toString() {
		if (this.parameterValues.size() != 0) {
			StringBuilder paramString = new StringBuilder();

			Iterator<Map.Entry<String, List<String>>> iter = parameterValues.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<String>> entry = iter.next();
				String key = entry.getKey();
				for (String value : entry.getValue()) {

					paramString.append(key).append("=");
					try {
						value = URLEncoder.encode(value, charset);
						paramString.append(value);
					} catch (UnsupportedEncodingException e) {
						SeuLogUtil.error(e);
					}
					paramString.append(split);
				}
			}
			String re = paramString.toString();
			// Removes the last character, which is the trailing separator when it is one character
			// long. Example: {a:[1,2]} builds "a=1#a=2#" and returns "a=1#a=2".
			return re.substring(0, re.length() - 1);
		}
		return "";
	}

}
