/*
 * Mutable record of one keyword entry, holding a numeric NID, the owning uid, the keyword text, a
 * global ID, a category ID and an integer state, each read and written through plain accessors.
 */
package com.prirelor.entity;

public class EbayKeyWord {
    private int NID;
    private String uid;
    private String KeyWord;
    private String GlobalID;
    private String CategoryID;
    /**
     * Defaults to 0 until set, and no values are enforced here.
     */
    private int state;

    public int getNID() {
        return NID;
    }

    public void setNID(int NID) {
        this.NID = NID;
    }

    public String getCategoryID() {
        return CategoryID;
    }

    public void setCategoryID(String categoryID) {
        CategoryID = categoryID;
    }

    public String getUid() {
        return uid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKeyWord() {
        return KeyWord;
    }

    public void setKeyWord(String keyWord) {
        KeyWord = keyWord;
    }

    public String getGlobalID() {
        return GlobalID;
    }

    public void setGlobalID(String globalID) {
        GlobalID = globalID;
    }
}
