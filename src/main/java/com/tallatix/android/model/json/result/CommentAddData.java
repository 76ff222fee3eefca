/*
 * Two Strings with getters only; both are null when the answer carries no filtered text.
 */
package com.tallatix.android.model.json.result;

/**
 * 发表书评的应答，含敏感词时返回过滤后的标题与内容
 */
public class CommentAddData {

    private String discordTitle;

    private String discordContent;

    public String getDiscordTitle() {
        return discordTitle;
    }

    public String getDiscordContent() {
        return discordContent;
    }
}
