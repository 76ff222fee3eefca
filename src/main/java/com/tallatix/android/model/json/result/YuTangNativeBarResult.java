/*
 * Data for the page bar: a domain, channel buttons, a new-message flag, and four page URLs each
 * with a full-screen flag. Only isHadMessage has a setter, so a caller can change that flag
 * locally without fetching again.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.YuTangNativeButton;

import java.util.List;

/**
 * 鱼塘页数据：频道按钮、书吧地址与提问、回答、消息、我的页面
 */
public class YuTangNativeBarResult {

    private String bookbarDomain;

    private List<YuTangNativeButton> buttons;

    /** 1 表示有新消息 */
    private int isHadMessage;

    /**
     * Each URL is null when absent, so check before opening it.
     */
    private String questionUrl;

    private String answerUrl;

    private String messageUrl;

    private String myUrl;

    /** 为 true 时以全屏页打开 */
    private boolean questionScreen;

    /**
     * One boolean for each URL field; all read false when absent.
     */
    private boolean answerScreen;

    private boolean messageScreen;

    private boolean myScreen;

    public String getBookbarDomain() {
        return bookbarDomain;
    }

    public List<YuTangNativeButton> getButtons() {
        return buttons;
    }

    public int getIsHadMessage() {
        return isHadMessage;
    }

    /**
     * A local change only; it is not sent back anywhere from here.
     */
    public void setIsHadMessage(int isHadMessage) {
        this.isHadMessage = isHadMessage;
    }

    public String getQuestionUrl() {
        return questionUrl;
    }

    public String getAnswerUrl() {
        return answerUrl;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public String getMyUrl() {
        return myUrl;
    }

    public boolean isQuestionScreen() {
        return questionScreen;
    }

    public boolean isAnswerScreen() {
        return answerScreen;
    }

    public boolean isMessageScreen() {
        return messageScreen;
    }

    public boolean isMyScreen() {
        return myScreen;
    }
}
