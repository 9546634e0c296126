/*
 * Sorts files into office, video, picture, audio and other categories, creates one storage folder
 * per category, formats byte counts for display, and opens files in an external viewer through an
 * ACTION_VIEW intent. The category extension lists come from string-array resources: the array
 * R.array.fileFormat names the category arrays, and each of those is looked up by name.
 * initFileTypePostFixs must run before fileTypeByPostFix, because the five extension strings it
 * reads start out null. getFileTypeByFormat scans the resources on every call, and
 * openFile(Context, String, String) and getFilePathByFormat both depend on it.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;

public class FileUtil {
	
	public static final String EXTERNALS_STORAGE = Environment.getExternalStorageDirectory().getPath();
	
	public static final String OFFICE_FILEPATH_SOURCE = EXTERNALS_STORAGE + "/com.minonix.iportal/office";
	
	public static final String VEDIO_FILEPATH_SOURCE = EXTERNALS_STORAGE + "/com.minonix.iportal/video";
	
	public static final String PICTURE_FILEPATH_SOURCE = EXTERNALS_STORAGE + "/com.minonix.iportal/pic";
	
	public static final String AUDIO_FILEPATH_SOURCE = EXTERNALS_STORAGE + "/com.minonix.iportal/audio";
	
	public static final String OTHER_FILEPATH_SOURCE = EXTERNALS_STORAGE + "/com.minonix.iportal/other";
	
	public static final String PERSONAL_PATH = FileUtil.EXTERNALS_STORAGE + "/" + SeuUtil.SUDY_TAG + "/";

	public static String OFFICE_FILE_TYPE = "fileFormat_office";
	
	public static String VEDIO_FILE_TYPE = "fileFormat_video";
	
	public static String PICTURE_FILE_TYPE = "fileFormat_pic";
	
	public static String AUDIO_FILE_TYPE = "fileFormat_audio";
	
	public static String OTHER_FILE_TYPE = "fileFormat_other";
	
	/**
	 * Each holds a category's extensions in the form ",a,b,", so a lookup of ",ext," matches only
	 * a whole entry. For example, "doc" will not match inside "docx".
	 */
	public static String OFFICE_POSTFIXS;
	
	public static String VEDIO_POSTFIXS;
	
	public static String PICTURE_POSTFIXS;
	
	public static String AUDIO_POSTFIXS;
	
	public static String OTHER_POSTFIXS;
	
	public static final int MSG_FILES_LIMIT = 20;
	
	public static long allFilesSize = 0;
	
	public static int allFilesCount = 0;
	
	/**
	 * Creates the five category folders, building any missing parents through createDir.
	 */
	public static void createFileStore(){
		File fileOffice = new File(OFFICE_FILEPATH_SOURCE);
		createDir(fileOffice);
		File fileVedio = new File(VEDIO_FILEPATH_SOURCE);
		createDir(fileVedio);
		File filePicture = new File(PICTURE_FILEPATH_SOURCE);
		createDir(filePicture);
		File fileAudio = new File(AUDIO_FILEPATH_SOURCE);
		createDir(fileAudio);
		File fileOther = new File(OTHER_FILEPATH_SOURCE);
		createDir(fileOther);
	}
	
	public static void initFileTypePostFixs(Context ctx){
		String[] fileFormats = ctx.getResources().getStringArray(R.array.fileFormat);
		for (String format : fileFormats) {
			int aid = ctx.getResources().getIdentifier(format, "array", SeuUtil.SUDY_TAG);
			String[] tempFileFormats = ctx.getResources().getStringArray(aid);
			// Starting the buffer with a comma and following every entry with one gives, for
			// entries doc and pdf, the string ",doc,pdf,".
			StringBuffer sb = new StringBuffer(",");
			for(int i=0; i<tempFileFormats.length; i++){
				sb.append(tempFileFormats[i]).append(",");
			}
			// A category name that matches none of the five type constants is read but not stored.
			if(format.equalsIgnoreCase(OFFICE_FILE_TYPE)){
				OFFICE_POSTFIXS=sb.toString();
			}else if(format.equalsIgnoreCase(VEDIO_FILE_TYPE)){
				VEDIO_POSTFIXS=sb.toString();
			}else if(format.equalsIgnoreCase(PICTURE_FILE_TYPE)){
				PICTURE_POSTFIXS=sb.toString();
			}else if(format.equalsIgnoreCase(AUDIO_FILE_TYPE)){
				AUDIO_POSTFIXS=sb.toString();
			}else if(format.equalsIgnoreCase(OTHER_FILE_TYPE)){
				OTHER_POSTFIXS=sb.toString();
			}
		}
	}
	
	/**
	 * Requires initFileTypePostFixs to have run first. Only the extension is lowercased, so
	 * resource entries must be lowercase to match. Categories are checked in the order shown, and
	 * the method returns null when no list contains the key.
	 */
	public static String fileTypeByPostFix(String postFix){
		String fileType = null;
		String key = "," + postFix.toLowerCase() + ",";
		if(OFFICE_POSTFIXS.contains(key)){
			fileType = OFFICE_FILE_TYPE;
		}else if(VEDIO_POSTFIXS.contains(key)){
			fileType = VEDIO_FILE_TYPE ;
		}else if(PICTURE_POSTFIXS.contains(key)){
			fileType = PICTURE_FILE_TYPE ;
		}else if(AUDIO_POSTFIXS.contains(key)){
			fileType = AUDIO_FILE_TYPE ;
		}else if(OTHER_POSTFIXS.contains(key)){
			fileType = OTHER_FILE_TYPE ;
		}
		return fileType;
	}
	
	/**
	 * Builds the folder path from the category suffix. For example, a format found in
	 * fileFormat_video gives EXTERNALS_STORAGE + "/com.minonix.iportal/video/".
	 */
	public static String getFilePathByFormat(Context ctx, String fileFormat){
		String type = getFileTypeByFormat(ctx, fileFormat);
		String path = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/"+type+"/";
		return path;
	}
	
	public static String getFileTypeByFormat(Context ctx, String fileFormat){
		String formatType = "";
		String[] fileFormats = ctx.getResources().getStringArray(R.array.fileFormat);
		for (String format : fileFormats) {
			int aid = ctx.getResources().getIdentifier(format, "array", SeuUtil.SUDY_TAG);
			String[] tempFileFormats = ctx.getResources().getStringArray(aid);
			for(String s : tempFileFormats){
				// The match is exact and case-sensitive. The break leaves only the inner loop, so
				// if a format appears in several categories, the last category scanned wins.
				if(s.equals(fileFormat)){
					formatType = format;
					break;
				}
			}
		}
		String type;
		// An unmatched format, including null, maps to "other".
		if(formatType.equals("")){
			type = "other";
		}else{
			// Keeps the text after the first underscore, so "fileFormat_pic" becomes "pic".
			type = formatType.substring(formatType.indexOf("_")+1);
		}
		return type ;
	}
	
	public static void openFile(Context ctx, String path, String format){
		// Adds the "fileFormat_" prefix back so the result can be compared with the *_FILE_TYPE
		// constants. An unknown format gives "fileFormat_other" and falls to the final branch.
		String type =  "fileFormat" + "_" + FileUtil.getFileTypeByFormat(ctx, format);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// The new-task flag is needed so that startActivity works when ctx is not an Activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(path));
		if (type.equals(FileUtil.VEDIO_FILE_TYPE)) {
			it.putExtra("oneshot", 0);
			it.putExtra("configchange", 0);
			it.setDataAndType(uri, "video/*");
		} else if (type.equals(FileUtil.AUDIO_FILE_TYPE)) {
			it.putExtra("oneshot", 0);
			it.putExtra("configchange", 0);
			it.setDataAndType(uri, "audio/*");
		} else if (type.equals(FileUtil.PICTURE_FILE_TYPE)) {
			it.setDataAndType(uri, "image/*");
		} else {
			// A null format reaches this branch, because getFileTypeByFormat maps it to "other".
			// This check then stops before toLowerCase is called on null.
			if(format== null || format.equals("")){
				ToastUtil.show("抱歉暂时想不到调用什么打开你");
				return;
			}
			String postFix = format.toLowerCase();			
			// These tests call contains on the literal list, so they test whether the extension is
			// a substring of that text. Anything that matches none of them opens as text/html.
			if ("doc,docx".contains(postFix)) {
				it.setDataAndType(uri, "application/msword");
			} else if ("xls,xlsx".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.ms-excel");
			} else if ("ppt,pptx".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if ("pdf".contains(postFix)) {
				it.setDataAndType(uri, "application/pdf");
			} else if ("apk".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.android.package-archive");
			} else {
				it.setDataAndType(uri, "text/html");
			}
		}
		ctx.startActivity(it);
	}
	
	/**
	 * 消息界面 显示 文件图标（各种不同的图标）
	 * @param imageView
	 * @param fileFormat
	 * @param context
	 */
	public static void showFileImage(ImageView imageView,String fileFormat,Context context){
		// Tracks whether any category listed the format. Only if none did is the generic icon
		// used.
		boolean known = false;
		String[] fileFormats = context.getResources().getStringArray(R.array.fileFormat);
		for (String format : fileFormats) {
			int aid = context.getResources().getIdentifier(format, "array", SeuUtil.SUDY_TAG);
			String[] tempFileFormats = context.getResources().getStringArray(aid);
			for(String s : tempFileFormats){
				if(s.equals(fileFormat)){
					known = true;
					// Looks up the drawable named "icon_" plus the format, for example icon_pdf
					// for "pdf".
					int sid = context.getResources().getIdentifier("icon_"+s, "drawable", SeuUtil.SUDY_TAG);
					Bitmap bt = BitmapFactory.decodeResource(context.getResources(), sid);
					imageView.setImageBitmap(bt);
					break;
				}
			}
		}
		if(!known){
			imageView.setImageResource(R.drawable.icon_unknown);
		}
	}
	
	
	/**
	 * Each constant is the lower bound of the next unit up, not the size of its own name's unit.
	 * SIZE_BT is 1 KB, SIZE_KB is 1 MB, SIZE_MB is 1 GB, and so on.
	 */
	public static final long SIZE_BT = 1024L;

	public static final long SIZE_KB = 1024L * 1024;

	public static final long SIZE_MB = 1024L * 1024 * 1024;

	public static final long SIZE_GB = 1024L * 1024 * 1024 * 1024;

	public static final long SIZE_TB = 1024L * 1024 * 1024 * 1024 * 1024;

	public static final int SACLE = 2;// 定义精度
	
	/**
	 * Chooses the unit by range and prints two decimals. For example, 1536 falls in [SIZE_BT,
	 * SIZE_KB), and 1536/1024 gives "1.50KB". A value of 500 gives "500B".
	 */
	public static String changeBtoKb(long bsize) {
		String showString;
		
		// A negative size fails every range test and falls to the TB branch.
		if (bsize >= 0 && bsize < SIZE_BT)
			showString = bsize + "B";// 显示单位B
		else if (bsize >= SIZE_BT && bsize < SIZE_KB)
			showString = String.format("%.2f", bsize / (double) SIZE_BT)
					+ "KB";// 显示单位KB
		else if (bsize >= SIZE_KB && bsize < SIZE_MB)
			showString = String.format("%.2f", bsize / (double) SIZE_KB)
					+ "MB";// 显示单位MB
		else if (bsize >= SIZE_MB && bsize < SIZE_GB) {
			// The long is turned into a BigDecimal through its double string, so a value like
			// 3221225472 passes through "3.221225472E9". Dividing it by 2^30 at scale 2 with
			// half-up rounding gives "3.00GB".
			BigDecimal longs = new BigDecimal(
					Double.valueOf(new StringBuilder().append(bsize).toString())
							.toString());
			BigDecimal sizeMB = new BigDecimal(Double.valueOf(SIZE_MB)
					.toString());
			String result = longs.divide(sizeMB, SACLE, BigDecimal.ROUND_HALF_UP)
					.toString();

			showString = result + "GB";// 显示单位GB
		} else {
			BigDecimal longs = new BigDecimal(
					Double.valueOf(new StringBuilder().append(bsize).toString())
							.toString());
			BigDecimal sizeMB = new BigDecimal(Double.valueOf(SIZE_GB)
					.toString());
			String result = longs.divide(sizeMB, SACLE, BigDecimal.ROUND_HALF_UP)
					.toString();
			showString = result + "TB";
		}
		return showString;
	}
	
	/**
	 * Returns the text after the last dot. "a.tar.gz" gives "gz". No dot, a leading dot only
	 * (".nomedia"), or a trailing dot ("file.") gives "".
	 */
	public static String getPostFix(File file) {
	    String fileName = file.getName();
	 
	    if (fileName. lastIndexOf(".") != -1 && fileName. lastIndexOf(".") != 0)
	        return fileName. substring(fileName. lastIndexOf(".") + 1);
	    else
	        return "";
	  }
	
	public static String getPostFix(String fileName) {
	    if (fileName. lastIndexOf(".") != -1 && fileName. lastIndexOf(".") != 0)
	        return fileName. substring(fileName. lastIndexOf(".") + 1);
	    else
	        return "";
	  }
	
	/**
	* 创建目录
	* @param file 目录
	* 
	* */
	public static void createDir(File file) {
		// Builds missing ancestors first through recursion, then this folder. The result of mkdir
		// is not checked.
		if (!file.exists()) {// 如果文件夹不存在
			if (!file.getParentFile().exists()) {// 如果上级目录不存在
				// 调用上级文件创建
				createDir(file.getParentFile());
			}
			file.mkdir();// 创建目录
		}
	}
	
	/**
	 * Uses the item's stored file type directly rather than looking it up in the resources. The
	 * MIME selection otherwise matches the Context/path overload.
	 */
	public static void openFile(FileItem item,Context mCtx){
		// 打开文件
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(item.getChatDocument().getFile().getPath()));
		// The picture test ignores case, while the video and audio tests below are case-sensitive.
		if (item.getFileType().equalsIgnoreCase(FileUtil.PICTURE_FILE_TYPE)) {
			it.setDataAndType(uri, "image/*");
		} else if (item.getFileType().equals(FileUtil.VEDIO_FILE_TYPE)) {
			it.putExtra("oneshot", 0);
			it.putExtra("configchange", 0);
			it.setDataAndType(uri, "video/*");
		} else if (item.getFileType().equals(FileUtil.AUDIO_FILE_TYPE)) {
			it.putExtra("oneshot", 0);
			it.putExtra("configchange", 0);
			it.setDataAndType(uri, "audio/*");
		} else {
			// An empty format shows a toast and opens nothing.
			if(item.getChatDocument().getFile().getFormat().equals("")){
				ToastUtil.show("抱歉暂时想不到调用什么打开你");
				return;
			}
			String postFix = item.getChatDocument().getFile().getFormat().toLowerCase();			
			if ("doc,docx".contains(postFix)) {
				it.setDataAndType(uri, "application/msword");
			} else if ("xls,xlsx".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.ms-excel");
			} else if ("ppt,pptx".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if ("pdf".contains(postFix)) {
				it.setDataAndType(uri, "application/pdf");
			} else if ("apk".contains(postFix)) {
				it.setDataAndType(uri, "application/vnd.android.package-archive");
			} else {
				it.setDataAndType(uri, "text/html");
			}
		}
		mCtx.startActivity(it);
	}
	
	/**
	 * Reads the file as UTF-8, one line at a time.
	 */
	public static String read(File src) {
		  StringBuffer res = new StringBuffer();
		  String line;
		  BufferedReader reader = null;
		  try {
		      reader = new BufferedReader(new InputStreamReader(new FileInputStream(src), "UTF-8"));
		      while ((line = reader.readLine()) != null) {
		          // Each line gets "\n", so "\r\n" endings become "\n" and the result always ends
		          // with a newline when the file is not empty.
		          res.append(line + "\n");
		      }
		      reader.close();
		  } catch (FileNotFoundException e) {
		      e.printStackTrace();
		      SeuLogUtil.error(e);
		  } catch (IOException e) {
		      e.printStackTrace();
		      SeuLogUtil.error(e);
		  }
		  // If reading fails, the method logs the error and returns whatever was read so far,
		  // which is empty when the file is not found.
		  return res.toString();
	}

}
