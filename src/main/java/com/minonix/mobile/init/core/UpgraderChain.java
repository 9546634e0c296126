/*
 * Walks the registration array backward by index: doUpgrade runs regs[current]'s upgrader and
 * hands it a chain for current - 1.
 */
package com.minonix.mobile.init.core;

/**
 * 
 * 负责升级当前版本的操作.
 */
public class UpgraderChain {

	int current;

	public UpgraderChain(int current) {
		this.current = current;
	}

	/*
	 * 升级当前版本的操作
	 */
	public void doUpgrade() throws CannotUpgradeException {
		// Index -1 is reached only when the stored version matches no earlier entry's source.
		if (current < 0 || current >= Upgrader.regs.length) {
			throw new CannotUpgradeException("index 'current' error: " + current);
		}

		UpgraderReg reg = Upgrader.regs[current];
		String newVer = reg.getNewVersion(), updateForVer = reg.getUpdateForVersion();
		Upgrader.regs[current].getUpgrader().upgrade(updateForVer, newVer,
				Upgrader.initer, new UpgraderChain(current - 1));
	}
}
