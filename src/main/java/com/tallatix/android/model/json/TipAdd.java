/*
 * Sends the book id, a message and the tadou amount, all as strings, and reads the tip result from
 * data.tipStruct.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.TipAddResultInfo;

/**
 * 打赏：书籍、留言与塔豆数
 */
public class TipAdd extends BaseBeen {

    private String book_id;

    private String comment;

    private String tadou;

    private Data data;

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The amount is a String here, so a number must be converted before it is set; for example,
     * 100 becomes "100".
     */
    public void setTadou(String tadou) {
        this.tadou = tadou;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private TipAddResultInfo tipStruct;

        public TipAddResultInfo getTipStruct() {
            return tipStruct;
        }
    }
}
