/*
 * Shows the device's local files of one category (documents, videos, pictures, music or other) as
 * an expandable list whose groups are folders or file extensions and whose children are files. The
 * category label comes through newInstance and the fragment arguments. filePrepare maps it to a
 * root path, a type and a postfix string. ReadDataTask then scans on a worker thread, filling the
 * shared sortNameSet and fileItemList, and groups the items into FileSortItem objects. Its result
 * is copied into fileSortList, which the adapter shares. While the fragment is resumed it listens
 * on the event bus: an edit event refreshes the list and a delete event starts a full rescan.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 获得本地中的多媒体文件
 * 
 */
@SuppressLint("DefaultLocale")
public class MsgFileNativeFragment extends SudyFragment {

    private ExpandableListView mLvFile;
    private SherlockFragmentActivity mCtx;
    /**
     * Category label such as "文档" or "图片"; set by newInstance and read back from the arguments in
     * onAttach, so it survives re-creation.
     */
    private String sortName;// 类型
    /**
     * The three fields below are filled by filePrepare from FileUtil values and stay null if the
     * label matches none of the five known labels.
     */
    private String fileSource = null;
    private String fileType = null;
    private String filePostFixs = null;
    /**
     * Read by the adapter constructor, so filePrepare must set it before the adapter is built.
     */
    private boolean isPicFile = false;// 是否是图片文件
    /**
     * The same list instance the adapter holds; it is changed in place (clear/addAll), never
     * replaced, so notifyDataSetChanged sees new groups.
     */
    public ArrayList<FileSortItem> fileSortList = new ArrayList<FileSortItem>();
    public MsgFileNativeSortAdapter fileSortAdapter;
    /**
     * Group names found during one scan; as a HashSet it keeps each name once and gives no fixed
     * order, so group order is arbitrary apart from the two names moved to the front.
     */
    private Set<String> sortNameSet = new HashSet<String>();// 父目录集合
    /**
     * Every file found during one scan; groups are built by filtering this list per name.
     */
    private List<FileItem> fileItemList = new ArrayList<FileItem>();
    /**
     * Shows the file_loading animation until the scan ends, then no_content if nothing was found.
     */
    private GifMovieView emptyView;

    public static MsgFileNativeFragment newInstance(String sortName) {
        MsgFileNativeFragment fragment = new MsgFileNativeFragment();
        fragment.sortName = sortName;
        Bundle args = new Bundle();
        args.putString("sortName", sortName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SherlockFragmentActivity or this cast throws ClassCastException.
        mCtx = (SherlockFragmentActivity) activity;
        if (getArguments() != null)
            sortName = getArguments().getString("sortName");
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_msg_wordfile, null);
        initViews(view);
        initData();
        return view;
    }

    private void initViews(View view) {
        mLvFile = (ExpandableListView) view.findViewById(R.id.elv_file_view);
        // Installed before any data exists, so the loading animation is visible while the list is
        // still empty.
        emptyView = SeuUtil.setListEmptyView(mCtx, mLvFile, R.drawable.file_loading);
        mLvFile.setGroupIndicator(null);// 去掉展开图标
        // Must run before the adapter is created (isPicFile) and before initData, because the task
        // reads fileSource, fileType and filePostFixs.
        filePrepare();// 准备查看的文件
        fileSortAdapter = new MsgFileNativeSortAdapter(mCtx, fileSortList, isPicFile);
        mLvFile.setAdapter(fileSortAdapter);
        mLvFile.expandGroup(0);
    }

    private void initData() {
        // Each call starts a fresh scan; the delete event calls this again.
        new ReadDataTask().execute();
    }

    class ReadDataTask extends AsyncTask<Object, Integer, List<FileSortItem>> {

        @Override
        protected List<FileSortItem> doInBackground(Object... arg0) {
            // Cleared first so a rescan does not keep entries or group names from the previous
            // run.
            sortNameSet.clear();
            fileItemList.clear();
            return initFileSortItems(fileSource, fileType, filePostFixs);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(List<FileSortItem> result) {
            // A null or empty result leaves the list cleared and switches the empty view from the
            // loading image to no_content.
            fileSortList.clear();
            if (result != null && result.size() > 0) {
                fileSortList.addAll(result);
                fileSortAdapter.notifyDataSetChanged();
            } else {
                fileSortAdapter.notifyDataSetChanged();
                emptyView.setMovieResource(R.drawable.no_content);
            }
        };
    }

    /**
     * 根据随后缀得到文件目录路径
     */
    private void filePrepare() {
        FileUtil.initFileTypePostFixs(mCtx);
        // A missing label falls back to documents.
        if (sortName == null) {
            sortName = "文档";
        }
        if (sortName.equals("文档")) {
            fileSource = FileUtil.OFFICE_FILEPATH_SOURCE;
            fileType = FileUtil.OFFICE_FILE_TYPE;
            filePostFixs = FileUtil.OFFICE_POSTFIXS;
        } else if (sortName.equals("视频")) {
            fileSource = FileUtil.VEDIO_FILEPATH_SOURCE;
            fileType = FileUtil.VEDIO_FILE_TYPE;
            filePostFixs = FileUtil.VEDIO_POSTFIXS;
        } else if (sortName.equals("图片")) {
            // Only the picture category turns this flag on.
            isPicFile = true;
            fileSource = FileUtil.PICTURE_FILEPATH_SOURCE;
            fileType = FileUtil.PICTURE_FILE_TYPE;
            filePostFixs = FileUtil.PICTURE_POSTFIXS;
        } else if (sortName.equals("音乐")) {
            fileSource = FileUtil.AUDIO_FILEPATH_SOURCE;
            fileType = FileUtil.AUDIO_FILE_TYPE;
            filePostFixs = FileUtil.AUDIO_POSTFIXS;
        } else if (sortName.equals("其他")) {
            fileSource = FileUtil.OTHER_FILEPATH_SOURCE;
            fileType = FileUtil.OTHER_FILE_TYPE;
            filePostFixs = FileUtil.OTHER_POSTFIXS;
        }
    }

    /**
     * Reads file paths from a MediaStore table, using column dataType, and adds one FileItem per
     * non-empty file, grouped by the name of its parent folder.
     */
    @SuppressLint("SimpleDateFormat")
    private void loadPhoneMedios(Uri MediaType, String dataType) {
        // 得到游标集合
        Cursor cursor = mCtx.getContentResolver().query(MediaType, null, null, null, null);
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
            // runs.
            cursor.moveToFirst();
            // 遍历每个游标
            while (!cursor.isAfterLast()) {
                // 得到文件完整路径
                String imagePath = cursor.getString(cursor.getColumnIndex(dataType));
                FileItem fileItem = new FileItem();
                File file = new File(imagePath);
                String postfix = FileUtil.getPostFix(file).toLowerCase();
                // File.length is 0 for empty and for missing files, so rows whose file is gone are
                // skipped too.
                if (file.length() != 0) {
                    // 组装FileItem
                    fileItem.setId(file.getAbsolutePath());
                    ChatFile f = new ChatFile();
                    f.setPath(file.getAbsolutePath());
                    f.setFormat(postfix);
                    f.setSize((long)file.length());
                    f.setLocalNet(0);
                    f.setName(file.getName());
                    ChatDocument doc = new ChatDocument();
                    doc.setName(f.getName());
                    doc.setFile(f);
                    // The item content is the ChatDocument serialized to JSON, carrying path,
                    // format, size and name.
                    fileItem.setContent(ReflectUtil.toJsonString(doc));
                    fileItem.setTimeStamp(file.lastModified());
                    fileItem.setFileType(fileType);
                    fileItem.setFileSize(FileUtil.changeBtoKb(file.length()));
                    fileItem.setNet(false);
                    // 得到父目录名
                    String parentPath =
                            file.getParent().substring(
                                    file.getParent().lastIndexOf(File.separator) + 1);
                    // 相机目录归入手机相册
                    if (parentPath.equalsIgnoreCase("Camera")) {
                        parentPath = "手机相册";
                        sortNameSet.add(parentPath);
                    } else {
                        sortNameSet.add(parentPath);
                    }
                    fileItem.setSortName(parentPath);
                    sortNameSet.add(parentPath);
                    // 加入导航组中
                    fileItemList.add(fileItem);
                }
                cursor.moveToNext();
            }
            // Closed only inside the null check, since a null cursor has nothing to release.
            cursor.close();
        }
    }

    /**
     * Fills the shared collections for the chosen type, then turns each group name into a
     * FileSortItem holding the matching files. Documents and other files come from the root folder
     * only, pictures and audio from MediaStore only, and videos from both.
     */
    @SuppressLint("SimpleDateFormat")
    private List<FileSortItem> initFileSortItems(String fileSource, String fileType,
            String fileExtendNames) {
        // A local list that hides the field of the same name; the field is changed only later, on
        // the UI thread, in onPostExecute.
        ArrayList<FileSortItem> fileSortList = new ArrayList<FileSortItem>();
        File rootFile = new File(fileSource);// 媒体文件根目录
        if (rootFile != null) {
            if (fileType.equals(FileUtil.OFFICE_FILE_TYPE)) {
                loadRootFile(rootFile.listFiles(), fileType, fileExtendNames);
            } else if (fileType.equals(FileUtil.OTHER_FILE_TYPE)) {
                loadRootFile(rootFile.listFiles(), fileType, fileExtendNames);
            } else if (fileType.equals(FileUtil.PICTURE_FILE_TYPE)) {
                loadPhoneMedios(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA);
            } else if (fileType.equals(FileUtil.VEDIO_FILE_TYPE)) {
                loadPhoneMedios(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA);
                loadRootFile(rootFile.listFiles(), fileType, fileExtendNames);
            } else if (fileType.equals(FileUtil.AUDIO_FILE_TYPE)) {
                loadPhoneMedios(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA);
            }
            // 创建导航对象
            Iterator<String> ito = sortNameSet.iterator();
            List<FileSortItem> tempList = new ArrayList<FileSortItem>();
            while (ito.hasNext()) {
                String sortName = ito.next();
                FileSortItem fileNavItem = new FileSortItem();
                List<FileItem> fileList = new ArrayList<FileItem>();
                // Scans all items for each group name, so the work grows with groups times items.
                for (FileItem item : fileItemList) {
                    if (item.getSortName().equals(sortName)) {
                        fileList.add(item);
                    }
                }
                // 组装
                fileNavItem.setSortName(sortName);
                fileNavItem.setFileList(fileList);
                // "已下载图片" goes to the front here; "手机相册" is moved to the front below, so with
                // tempList [已下载图片, A, 手机相册] the result is [手机相册, 已下载图片, A].
                if (sortName.equals("已下载图片")) {
                    tempList.add(0, fileNavItem);
                } else {
                    tempList.add(fileNavItem);
                }
            }
            if (tempList != null && tempList.size() > 0) {
                for (FileSortItem sortItem : tempList) {
                    if (sortItem.getSortName().equals("手机相册")) {
                        fileSortList.add(0, sortItem);
                    } else {
                        fileSortList.add(sortItem);
                    }
                }
            }
            return fileSortList;
        } else {
            return null;
        }
    }

    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    public void loadRootFile(File[] fileArrays, String type, String postfixs) {
        if (fileArrays != null && fileArrays.length != 0) {
            for (int i = 0; i < fileArrays.length; i++) {
                File file = fileArrays[i];
                if (!file.isDirectory()) {
                    String postfix = FileUtil.getPostFix(file).toLowerCase();
                    if (file.length() != 0) {

                        FileItem fileItem = new FileItem();
                        fileItem.setId(file.getAbsolutePath());
                        ChatFile f = new ChatFile();
                        f.setPath(file.getAbsolutePath());
                        f.setFormat(postfix);
                        f.setSize(file.length());
                        f.setLocalNet(0);
                        f.setName(file.getName());
                        ChatDocument doc = new ChatDocument();
                        doc.setName(f.getName());
                        doc.setFile(f);
                        fileItem.setContent(ReflectUtil.toJsonString(doc));

                        fileItem.setTimeStamp(file.lastModified());
                        fileItem.setFileType(type);
                        fileItem.setFileSize(FileUtil.changeBtoKb(file.length()));
                        fileItem.setNet(false);
                        // 得到父目录名
                        String parentPath =
                                file.getParent().substring(
                                        file.getParent().lastIndexOf(File.separator) + 1);
                        // Documents and other files are grouped by their upper-cased extension;
                        // every other type is grouped by parent folder name like the MediaStore
                        // path.
                        if (type.equals(FileUtil.OFFICE_FILE_TYPE)
                                || type.equals(FileUtil.OTHER_FILE_TYPE)) {
                            fileItem.setSortName(postfix.toUpperCase());
                            sortNameSet.add(postfix.toUpperCase());
                        } else {
                            fileItem.setSortName(parentPath);
                            sortNameSet.add(parentPath);
                        }
                        // 加入导航组中
                        fileItemList.add(fileItem);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Image loading and bus registration follow the resumed state, so events posted while
        // paused are not received and trigger no refresh or rescan.
        ImageLoader.getInstance().resume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }

    
    @Subscribe
    public void onReciveChat(MsgFilesEditEvent event) {
        // Moves the work to the UI thread whatever thread delivers the event, since the adapter
        // must be notified there.
        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For any other fromType the event is ignored.
                if(MsgFileSelectActivity.fromType==2) { //若为多选状态，则每次增加或减少数据都需要更新该数据的选择状态
                    if(fileSortAdapter != null) {
                        fileSortAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    
    @Subscribe
    public void onReciveChat(MsgFilesDeleteEvent event) {
        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A deletion rebuilds everything with a full rescan rather than removing single
                // items.
                initData();
            }
        });
    }
}
