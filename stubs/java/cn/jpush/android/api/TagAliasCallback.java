// Replaces the JPush SDK's cn.jpush.android.api.TagAliasCallback (push service): result of JPushInterface.setAlias.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
