/*
 * Declares read access to string extras by key, plus their key set.
 */
package com.minonix.mobile.widget;

import java.util.Set;

public interface ExtraContext {
	public String getExtra(String key);
	public Set<String> getExtraKeys();
}
