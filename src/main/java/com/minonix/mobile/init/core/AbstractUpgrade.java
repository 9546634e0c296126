/*
 * Template for one upgrade step: upgrade applies doUpdate only when the stored version equals the
 * step's source version, first running the previous chain when it does not. After that it applies
 * any custom upgrader keyed by the target version and saves that target. Recursion through
 * UpgraderChain thus replays every missing step, oldest first.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

import com.minonix.mobile.init.patches.Initializer;

/**
 * 数据库升级基类
 * 
 */
public abstract class AbstractUpgrade implements IUpgrader {

	protected static final String DNDX = "cn.edu.seu.iportal";
	protected static final String JTDX = "cn.edu.sjtu.iportal";
	protected static final String FDDX = "cn.edu.fudan.iportal";
	protected static final String KYDX = "cn.edu.cumt.iportal";
	protected static final String SHJK = "com.shvtc.iportal";
	protected static final String SUDY = "com.minonix.sudy";

	protected static final String SHOW = "com.minonix.show";

	/*
	 * 升级过程是递归过程, 需要检查版本: 当前版本不符时先通过previousChain升级前一个版本
	 */
	@Override
	public void upgrade(String updateForVer, String newVersion,
			AbstractInitializer initer, UpgraderChain previousChain)
			throws CannotUpgradeException {

		String currVer = initer.getOldVersion();
		// The cast requires initer to be an Initializer; any other AbstractInitializer fails here
		// with ClassCastException.
		Context ctx = ((Initializer) initer).getCtx();
		if (updateForVer.equals(currVer)) {
			// 执行本类的升级操作
			doUpdate(ctx);

			// 执行客户自定义升级操作(如果有)
			ICustomUpgrader customUpgrader = findCustomUpgrader(newVersion);
			if (customUpgrader != null) {
				customUpgrader.doUpdate(ctx);
			}

			// 升级成功后, 更新版本
			initer.saveVersion(newVersion);
		} else {
			if (previousChain != null) {
				previousChain.doUpgrade(); // 升级前一个版本
				// Re-read because the earlier steps have saved newer versions by now.
				currVer = initer.getOldVersion();
				if (updateForVer.equals(currVer)) {
					// 执行本类的升级操作
					doUpdate(ctx);

					// 执行客户自定义升级操作(如果有)
					ICustomUpgrader customUpgrader = findCustomUpgrader(newVersion);
					if (customUpgrader != null) {
						customUpgrader.doUpdate(ctx);
					}

					// 升级成功后, 更新版本
					initer.saveVersion(newVersion);
				} else {
					throw new RuntimeException("未知的旧版本:" + currVer);
				}
			} else {
				// No earlier step exists that could reach updateForVer.
				throw new CannotUpgradeException();
			}
		}
	}

	protected abstract void doUpdate(Context ctx);

	private ICustomUpgrader findCustomUpgrader(String newVersion) {
		// Null when nothing is registered for newVersion.
		return Upgrader.customUpgraders.get(newVersion);
	}
}
