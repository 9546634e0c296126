/*
 * Computes a file's whole MD5 plus MD5s of its first and last block of up to 8192 bytes, returning
 * empty strings for any value not reached when reading fails.
 */
package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * 文件的整体、头部、尾部MD5，用于秒传检查
 */
public class FileMetaUtil {
	private static final int BLOCK = 8 * 1024;

	public static FileMeta getFileMeta(File file) {
		FileMeta meta = new FileMeta();
		try {
			MessageDigest md = MdUtil.digest();
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[BLOCK];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			in.close();
			meta.md5 = MdUtil.hex(md.digest());
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			long len = raf.length();
			// For a 20000-byte file the header covers bytes 0–8191 and the tail 11808–19999; a
			// file under 8192 bytes is hashed whole for both.
			int size = (int) Math.min(BLOCK, len);
			byte[] block = new byte[size];
			raf.readFully(block);
			meta.header = MdUtil.MD5(block);
			raf.seek(len - size);
			raf.readFully(block);
			meta.tail = MdUtil.MD5(block);
			raf.close();
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return meta;
	}

	public static class FileMeta {
		private String md5 = "", header = "", tail = "";

		public String getMd5() {
			return md5;
		}

		public String getHeader() {
			return header;
		}

		public String getTail() {
			return tail;
		}
	}
}
