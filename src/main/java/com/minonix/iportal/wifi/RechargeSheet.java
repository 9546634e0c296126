/*
 * Bean for one recharge entry: the id and time are kept as strings and the amount as a float, each
 * filled through its own setter.
 */
package com.minonix.iportal.wifi;

/**
 * 充值记录
 */
public class RechargeSheet {

	private String id;
	private float money;
	private String time;

	public void setId(String id) {
		this.id = id;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
