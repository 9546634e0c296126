/*
 * Unpacks ZIP archives into a directory and packs files or directory trees into ZIP archives, plus
 * two helpers that rename or move a single file. The two UnZipFolder overloads differ only in how
 * the archive is opened, and both stream each entry through a 1 KiB buffer into a file under the
 * target directory. zip walks a source recursively through zipFileOrDirectory and names entries by
 * relative path. The first two zipFiles overloads build entries under a caller-given base prefix
 * and write into a ZipOutputStream passed in, which they do not close. Errors are passed to
 * SeuLogUtil.error, and several methods swallow them instead of throwing.
 */
package com.minonix.iportal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stateless: every method is static and they share no fields.
 */
public class ZipUtil {

    /**
     * 解压文件
     * 解压此zipFile到这个outPathString目录下
     */
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        // getNextEntry positions inZip at the start of each entry's data, so the inner read loop
        // for a file stops at -1 when that entry ends, not when the whole archive ends.
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        // 目标目录的规范路径，用于跳过解压到目录之外的条目
        String outCanonicalPath = new File(outPathString + File.separator).getCanonicalPath() + File.separator;
        ZipEntry zipEntry;
        String szName = "";

        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                //获取部件的文件夹名
                szName = szName.substring(0, szName.length() - 1);
                // Directory entry names end in '/', which the line above drops, e.g. "img/icons/"
                // becomes "img/icons".
                File folder = new File(outPathString + File.separator + szName);
                // Both sides carry a trailing separator, so a sibling such as /tmp/outer does not
                // count as inside /tmp/out. With target /tmp/out, entry "../x" resolves to
                // /tmp/x/, fails startsWith("/tmp/out/") and is skipped without any report.
                if (!(folder.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                    continue;
                }
                folder.mkdirs();
            } else {
                File file = new File(outPathString + File.separator + szName);
                // File entries get the same containment check. Their parent directories are
                // created below even when the archive has no directory entry for them.
                if (!(file.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                    continue;
                }
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                // createNewFile returns false for an existing file, and the FileOutputStream then
                // truncates it, so extracting again overwrites earlier content.
                file.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * 解压zip到指定的路径
     * 
     * @param f
     *            ZIP文件
     * @param outPathString
     *            要解压缩路径
     * @throws Exception
     */
	public static void UnZipFolder(File f, String outPathString) throws Exception {
		// Same extraction as the String overload, but the archive is given as a File. The
		// containment check and the copy loop below mirror it step for step.
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(f));
		// 目标目录的规范路径，用于跳过解压到目录之外的条目
		String outCanonicalPath = new File(outPathString + File.separator).getCanonicalPath() + File.separator;
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			if (zipEntry.isDirectory()) {
				// 获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(outPathString + File.separator + szName);
				if (!(folder.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
					continue;
				}
				folder.mkdirs();
			} else {
				File file = new File(outPathString + File.separator + szName);
				if (!(file.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
					continue;
				}
                File parent = file.getParentFile();
                if(!parent.exists()){
                    parent.mkdirs();
                }
				file.createNewFile();
				// 获取文件的输出流
				FileOutputStream out = new FileOutputStream(file);
				int len;
				byte[] buffer = new byte[1024];
				// 读取（字节）字节到缓冲区
				while ((len = inZip.read(buffer)) != -1) {
					// 从缓冲区（0）位置写入（字节）字节
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
			}
		}
		inZip.close();
	}

    /**
     * If src is a file, the archive holds one entry named by its file name. If src is a directory,
     * its children are added with an empty prefix, so the directory's own name is not in the entry
     * paths: d/a.txt and d/sub/b.txt become a.txt and sub/b.txt.
     */
    public static void zip(String src, String dest) throws IOException {

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(dest));
            File srcFile = new File(src);
            //将选择的文件夹或文件拷贝到新压缩目录里面
            if (srcFile.isFile()) {
                zipFileOrDirectory(out, srcFile, "");
            } else {
                // Empty directories add no entries, since only files create ZipEntry objects.
                File[] filelist = srcFile.listFiles();
                for (int i = 0; i < filelist.length; i++) {
                    zipFileOrDirectory(out, filelist[i], "");
                }
            }
        } catch (IOException ex) {
            // IOExceptions are logged here and not passed on, including one rethrown from
            // zipFileOrDirectory, so the caller gets no signal that the archive may hold only some
            // of the files.
            ex.printStackTrace();
            SeuLogUtil.error(ex);
        } finally {
            // 关闭流
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException ex) {
                SeuLogUtil.error(ex);
            }
        }
    }

    /**
     * Recursive worker. curPath is the entry prefix built so far and ends with '/' when non-empty;
     * each directory level appends its own name plus '/'.
     */
    private static void zipFileOrDirectory(ZipOutputStream out,
                                           File fileOrDirectory, String curPath) throws IOException {
        // 从文件中读取字节的输入流
        FileInputStream in = null;
        try {
            // 若是目录, 采用递归的方法遍历子目录
            if (fileOrDirectory.isDirectory()) {
                File[] filelist = fileOrDirectory.listFiles();
                for (int i = 0; i < filelist.length; i++)
                    zipFileOrDirectory(out, filelist[i], curPath
                            + fileOrDirectory.getName() + "/");
            } else { // 压缩文件
                // 4 KiB copy buffer. Each file's data must be written between putNextEntry and
                // closeEntry.
                byte[] buf = new byte[4096];
                in = new FileInputStream(fileOrDirectory);
                ZipEntry entry = new ZipEntry(curPath
                        + fileOrDirectory.getName());
                //putNextEntry 开始写入新的 ZIP 文件条目并将流定位到条目数据的开始处。
                out.putNextEntry(entry);
                while (true) {
                    int bytes_read = in.read(buf);

                    if (bytes_read == -1) {
                        break;
                    }
                    out.write(buf, 0, bytes_read);
                }
                out.closeEntry();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            SeuLogUtil.error(ex);
            // Rethrown after logging, so one failed file aborts the whole walk up to zip. The
            // finally block still closes this file's input.
            throw ex;
        } finally {
            // 关闭流
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException ex) {
                SeuLogUtil.error(ex);
            }
        }
    }

    /**
     * 向zip压缩包中添加文件
     *
     * @param srcfile
     * @param out
     * @param base
     */
    public static void zipFiles(File[] srcfile, ZipOutputStream out, String base) {
        //缓冲区
        byte[] buf = new byte[1024];
        // Entry names are base + "/" + name, so a base of "" yields a leading slash: "/a.txt", and
        // a nested file becomes "/dir/b.txt". Sources that do not exist are skipped.
        try {
            for (int i = 0; i < srcfile.length; i++) {
                if (!srcfile[i].exists()) {
                    continue;
                }
                //判断srcfile[i]是否是目录文件,如果是就不在此进行读取
                if (!srcfile[i].isDirectory()) {
                    FileInputStream in = new FileInputStream(srcfile[i]);
                    out.putNextEntry(new ZipEntry(base + "/" + srcfile[i].getName()));
                    //写入数据
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    //关闭方法，否则文件被其他文件占用。
                    in.close();
                    out.closeEntry();
                } else {
                    File[] files = srcfile[i].listFiles();
                    // The recursive call has its own catch, so an IOException inside a
                    // subdirectory is logged there and this loop goes on with the next sibling. A
                    // failure at this level ends the remaining entries of this array.
                    zipFiles(files, out, base + "/" + srcfile[i].getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 向zip压缩包中添加文件
     *
     * @param srcfile
     * @param out
     * @param base
     * @param filename
     */
    public static void zipFiles(File srcfile, ZipOutputStream out, String base, String filename) {
        //缓冲区
        byte[] buf = new byte[1024];
        // filename replaces the file's own name in the entry path. For a directory, it becomes the
        // segment its children are nested under, e.g. base "x" and filename "y" give
        // "x/y/child.txt".
        try {
            if (!srcfile.exists()) {
                // A missing source writes nothing and reports nothing.
                return;
            }
            //判断srcfile是否是目录文件,如果是就不在此进行读取
            if (!srcfile.isDirectory()) {
                FileInputStream in = new FileInputStream(srcfile);
                out.putNextEntry(new ZipEntry(base + "/" + filename));
                //写入数据
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                //关闭方法，否则文件被其他文件占用。
                in.close();
                out.closeEntry();
            } else {
                File[] files = srcfile.listFiles();
                zipFiles(files, out, base + "/" + filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Top-level paths are zipped with an empty base, so every entry name begins with '/'. Failures
     * while adding files are caught inside zipFiles, so this catch only sees failures to open or
     * close the output file.
     */
    public static void zipFiles(String[] srcFilePath, String filePath) {
        File[] cfile = new File[srcFilePath.length];
        for (int i = 0; i < srcFilePath.length; i++) {
            String filename = srcFilePath[i];
            File fileclass = new File(filename);
            cfile[i] = fileclass;
        }
        File dirfile = new File(filePath);
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dirfile));
            zipFiles(cfile, out, "");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 文件重新命名
     *
     * @param file
     * @param newName
     * @return
     */
    public static File renameFile(File file, String newName) {
        // Returns null when the source does not exist. Otherwise it returns the target File,
        // whether or not renameTo succeeded.
        File newFile = null;
        if (file.exists()) {
            String str_old_path = file.getAbsolutePath();
            // The directory part ends at the last '/', e.g. /data/a.txt with newName b.txt gives
            // /data/b.txt. If the path has no '/', the index is -1 and the new path is newName
            // alone, relative to the working directory.
            int i_name_index = str_old_path.lastIndexOf("/");
            String newFilePath = str_old_path.substring(0, i_name_index + 1) + newName;

            newFile = new File(newFilePath);
            if (newFile.exists()) {
                // An existing file at the target is deleted first, so renameTo can take its name.
                newFile.delete();
            }

            file.renameTo(newFile);
        }
        return newFile;
    }

    /**
     * 文件剪切
     *
     * @param oldFilePath
     * @param newFilePath
     * @return
     */
    public static File renameFile(String oldFilePath, String newFilePath) {
        // Moves a file to a full new path. Returns null if the source is missing. If the target
        // already exists, it is returned unchanged and the source stays where it is.
        File oldFile = new File(oldFilePath);
        File newFile = null;
        if (oldFile.exists()) {
            newFile = new File(newFilePath);
            if (newFile.exists()) { // 若在该目录下已经有一个文件和新文件名相同，则不允许重命名
                return newFile;
            } else {
                // Missing parent directories of the target are created before the move.
                File newDir = newFile.getParentFile();
                if (!newDir.exists()) {
                    newDir.mkdirs();
                }

                boolean isRenamed = oldFile.renameTo(newFile);
                if (!isRenamed) {// 剪切失败采用复制的方式移动
                    InputStream in = null;
                    OutputStream out = null;
                    // 128 KiB buffers. Bytes are still moved one read() at a time, but the
                    // buffering keeps most of those calls off the disk.
                    int capacity = 1024 * 128;
                    try {
                        in = new BufferedInputStream(new FileInputStream(oldFile), capacity);
                        out = new BufferedOutputStream(new FileOutputStream(newFile),capacity);
                        int ch;
                        while ((ch = in.read()) != -1) {
                            out.write(ch);
                        }

                        out.flush();
                        // The source is deleted only after the copy loop and flush complete. On an
                        // IOException the source is kept and the error logged, yet newFile is
                        // still returned.
                        oldFile.delete();
                    } catch (IOException e) {
                        SeuLogUtil.error(e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }
                }
            }
        }
        return newFile;
    }
}
