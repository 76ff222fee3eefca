/*
 * Holds one chapter-ad record: an ad ID and a shown count, stored under two type strings, through
 * plain getters and setters with no logic.
 */
package com.tallatix.android.model;

/**
 * 章节广告记录：按 type1/type2 保存广告 ID 与已展示次数
 */
public class ADInfo {

    private String ID;

    /**
     * Starts at 0 on a new record; nothing here increments it.
     */
    private int num;

    private String type1;

    private String type2;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getType1() {
        return type1;
    }

    public void setType1(String type1) {
        this.type1 = type1;
    }

    public String getType2() {
        return type2;
    }

    public void setType2(String type2) {
        this.type2 = type2;
    }
}
