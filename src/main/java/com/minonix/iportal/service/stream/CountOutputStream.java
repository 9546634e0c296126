/*
 * Wraps another stream and counts every byte written through it. It can also call a listener on
 * each byte. OutputStream's default array writes go through write(int), so array writes are
 * counted too.
 */
package com.minonix.iportal.service.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 记录写出数据的字节数
 */
public class CountOutputStream extends OutputStream {
	public CountOutputStream(OutputStream out) {
		super();
		this.out = out;
	}

	public CountOutputStream(OutputStream out, OnDataWrite onDataWrite) {
		super();
		this.out = out;
		this.onDataWrite = onDataWrite;
	}

	private OutputStream out;
	private OnDataWrite onDataWrite;
	private long writeCount;

	@Override
	public void write(int arg0) throws IOException {
		// The count is raised and the listener called before the byte reaches the wrapped stream.
		// A listener calling getWriteCount already sees this byte counted, even if the inner write
		// then fails.
		writeCount++;
		if (onDataWrite != null) {
			onDataWrite.onWrite(this);
		}
		out.write(arg0);
	}

	public long getWriteCount() {
		return writeCount;
	}

	/**
	 * Close and flush pass straight through to the wrapped stream and leave the count unchanged.
	 */
	public void close() throws IOException {
		out.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public interface OnDataWrite {
		void onWrite(CountOutputStream input);
	}

}
