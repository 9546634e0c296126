/*
 * Wraps a native contact search tree loaded from the "searchHelper" library, with one lazily
 * created instance that builds the tree on construction. Contacts go in with their phone numbers
 * joined into one string, and searchContact runs the search natively. The matching callbacks fill
 * two tables keyed by local id, and searchResult hands copies of both to the listener and empties
 * them for the next search. A listener must be set before a search finishes.
 */
package com.zennevio.ec4.util;

import java.util.Hashtable;

public class SearchHelper {
    // 获得类的唯一单例实例
    private static SearchHelper instance = null;

    public native void initTree();

    public native void addContact(String contactName, int localId, String phoneStr);

    public native void searchContact(String word);

    public native void destroyTree();

    public native void resetTree();

    /**
     * Each number is followed by this separator, so {"123","456"} becomes "123/456/"; a null or
     * empty array gives "".
     */
    private static final String separateWord = "/";
    private Hashtable<Integer, String> pinyinorphonenumHash = new Hashtable<Integer, String>();
    private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();
    OnSearchResultListener onSearchResultListener;

    // search engine must be initialized first
    public SearchHelper() {
        init();
    }

    /**
     * The first call creates the instance, and its constructor builds the native tree through
     * init.
     */
    public static SearchHelper getInstance() {

        if (instance == null) {

            instance = new SearchHelper();

        }
        return instance;
    }

    // initialize the search engine C++
    private void init() {

        this.initTree();

    }

    // add all of the contacts to the search engine s
    public void addContact(String contactName, int localId, String[] phoneStr) {
        StringBuilder sb = new StringBuilder();
        if (phoneStr != null) {
            for (int i = 0; i < phoneStr.length; i++) {
                sb.append(phoneStr[i]);
                sb.append(separateWord);
            }
        }
        // add contacts to search tree
        this.addContact(contactName, localId, sb.toString());

    }

    /**
     * Each int becomes exactly one char by a narrowing cast, so values above 0xFFFF lose their
     * high bits.
     */
    private String pinyinArr2Str(int[] pinyinArr) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < pinyinArr.length; j++) {
            sb.append((char) pinyinArr[j]);
        }
        return sb.toString();
    }

    // when there is a matched phone,call back this method
    public void phoneMatch(int localId, int[] phonenumArr, int[] matchPos) {

        // A later hit for the same localId replaces the earlier text and positions.
        pinyinorphonenumHash.put(localId, pinyinArr2Str(phonenumArr));
        matchPosHash.put(localId, matchPos);
    }

    // when there is a matched name,call back this method
    public void nameMatch(int localId, int[] pinyinArr, int[] matchPos) {

        pinyinorphonenumHash.put(localId, pinyinArr2Str(pinyinArr));
        matchPosHash.put(localId, matchPos);
    }

    // when search has finished,call back this method
    public void searchResult(int[] nameHits, int[] phoneHits) {
        // Cloning before the clears gives the listener a snapshot; clearing first would pass empty
        // tables.
        onSearchResultListener.onSearchResult(nameHits, phoneHits, (Hashtable<Integer, String>) pinyinorphonenumHash.clone(),
                (Hashtable<Integer, int[]>) matchPosHash.clone());
        pinyinorphonenumHash.clear();
        matchPosHash.clear();
    }

    public void setOnSearchResultListener(OnSearchResultListener onSearchResultListener) {
        this.onSearchResultListener = onSearchResultListener;
    }

    public interface OnSearchResultListener {

        public void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> pinyinorphoneHash, Hashtable<Integer, int[]> matchPos);
    }

    static {
        // Runs once when the class is initialized, before any native method can be called.
        System.loadLibrary("searchHelper");
    }

}
