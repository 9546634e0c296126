package com.minonix.iportal.util;

import java.util.List;

public interface QueryNetListener<T> {
	//在数据请求完成的时候 会被回调该接口 其参数就是背调单位给出的查询结果
	public void queryDone(List<T> list);
}
