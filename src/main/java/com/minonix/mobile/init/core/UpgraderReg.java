/*
 * Holds one table entry: source version, target version, and the upgrader that converts one into
 * the other, given as an instance, a Class or a class name. getUpgrader turns whichever form was
 * given into an instance and caches it, so each entry builds at most one unless setUpgrader
 * replaces it. newSvnVersion and remark are only stored and returned.
 */
package com.minonix.mobile.init.core;

import com.minonix.iportal.util.SeuLogUtil;

/**
 * 
 * 升级注册信息
 */
public class UpgraderReg {
	/*
	 * 升级发生所需要的客户端版本
	 */
	private String updateForVersion;

	/*
	 * 升级后的版本
	 */
	private String newVersion;

	/*
	 * 升级后客户端svn版本
	 */
	private int newSvnVersion;

	/* 在本列表中, 一个IUpgrade只处理一个版本 */
	private IUpgrader upgrader;

	/* 升级类名 */
	private String upgraderClassName;
	/* 升级类 */
	private Class<? extends IUpgrader> upgradeClass;

	/* 升级的备注 */
	private String remark;

	/**
	 * Name-only form: the class is loaded by Class.forName on the first getUpgrader call, so a bad
	 * name fails then, not here.
	 */
	public UpgraderReg(String updateForVer, String newVersion, String upgraderClassName, int newSvnVersion, String remark) {
		super();
		this.updateForVersion = updateForVer;
		this.newVersion = newVersion;
		this.upgraderClassName = upgraderClassName;
		this.newSvnVersion = newSvnVersion;
		this.remark = remark;
	}

	/**
	 * upgrader must be non-null because getClass is called on it; the Class and the class name are
	 * both derived from it.
	 */
	public UpgraderReg(String updateForVer, String newVersion, IUpgrader upgrader, int newSvnVersion, String remark) {
		super();
		this.updateForVersion = updateForVer;
		this.newVersion = newVersion;
		this.upgrader = upgrader;
		// Unchecked cast; the class of an IUpgrader instance always satisfies it.
		this.upgradeClass = (Class<? extends IUpgrader>) upgrader.getClass();
		this.upgraderClassName = upgrader.getClass().getName();
		this.newSvnVersion = newSvnVersion;
		this.remark = remark;
	}

	public UpgraderReg(String updateForVer, String newVersion, Class<? extends IUpgrader> upgraderClass, int newSvnVersion, String remark) {
		super();
		this.updateForVersion = updateForVer;
		this.newVersion = newVersion;
		this.upgradeClass = upgraderClass;
		this.upgraderClassName = upgraderClass.getName();
		this.newSvnVersion = newSvnVersion;
		this.remark = remark;
	}

	public String getUpdateForVersion() {
		return updateForVersion;
	}

	public void setUpdateForVersion(String updateForVer) {
		this.updateForVersion = updateForVer;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public int getNewSvnVersion() {
		return newSvnVersion;
	}

	public void setNewSvnVersion(int newSvnVersion) {
		this.newSvnVersion = newSvnVersion;
	}

	public IUpgrader getUpgrader() {
		// Resolution order is the cached instance, then the stored Class, then the class name; the
		// reflective paths need a public no-argument constructor.
		if (upgrader == null) {
			if (upgradeClass != null) {
				try {
					upgrader = upgradeClass.newInstance();
				} catch (InstantiationException ex) {
					SeuLogUtil.error(ex);
					// Reflective failures are logged and rethrown unchecked, so Upgrader.init
					// reports them through its generic catch.
					throw new RuntimeException(ex);
				} catch (IllegalAccessException ex) {
					SeuLogUtil.error(ex);
					throw new RuntimeException(ex);
				}
			} else {
				try {
					upgradeClass = (Class<? extends IUpgrader>) Class.forName(upgraderClassName);
					upgrader = upgradeClass.newInstance();
				} catch (ClassNotFoundException ex) {
					SeuLogUtil.error(ex);
					throw new RuntimeException(ex);
				} catch (InstantiationException ex) {
					SeuLogUtil.error(ex);
					throw new RuntimeException(ex);
				} catch (IllegalAccessException ex) {
					SeuLogUtil.error(ex);
					throw new RuntimeException(ex);
				}
			}
		}

		return upgrader;
	}

	public void setUpgrader(IUpgrader upgrader) {
		this.upgrader = upgrader;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
