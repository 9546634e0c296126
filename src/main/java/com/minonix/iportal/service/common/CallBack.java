/*
 * Groups the callback shapes for asynchronous operations: a bare value, a CommonResult carrying a
 * code, message and value, or no result.
 */
package com.minonix.iportal.service.common;

public interface CallBack {
	public static class CommonResult<T> {
		public T value;
		public int code;
		public String msg;
		/**
		 * value is not set here and stays null until a caller assigns it.
		 */
		public CommonResult(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}
	public interface ValueResultCallBack<K>{
		/**
		 * 操作完成的回调。
		 * @param data
		 */
		public void onResult(K data);
	}
	public interface ResultCallBack<K> {
		/**
		 * 操作完成的回调。
		 * @param result
		 */
		public void onResult(CommonResult<K> result);
	}
	public interface NoneResultCallBack{
		public void onResult();
	}
}
