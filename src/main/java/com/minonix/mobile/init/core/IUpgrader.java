package com.minonix.mobile.init.core;

public interface IUpgrader {
	/*
	 * 将客户端从updateForVer版本升级到newVersion版本
	 * 
	 * @param updateForVer 升级前的版本号 (与getUpdateForVersion()返回值一致)
	 * 
	 * @param newVersion 升级成功后的版本号 (与getNewVersion()返回值一致)
	 * 
	 * @param initer 客户端版本初始化器
	 * 
	 * @param previousChain 升级之前的一个版本, 在必要时调用该方法补上漏升的版本
	 * 
	 * @throws CannotUpgradeException
	 */
	public void upgrade(String updateForVer, String newVersion,
			AbstractInitializer initer, UpgraderChain previousChain)
			throws CannotUpgradeException;
}
