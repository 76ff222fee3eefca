/*
 * Holds the community question shown at a book's end, with its follow and answer counts kept as
 * strings, and a link.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.common.util.AppUtils;

/**
 * 书末社区数据
 */
public class BookEndCommunityInfo {
    private String communityQuestion;// 社区问题
    private String communityFollowCount;// 社区问题关注
    private String communityAnswerCount;// 社区问题回答
    private String communityUrl;// 社区跳转链接

    public String getCommunityQuestion() {
        return communityQuestion;
    }

    public void setCommunityQuestion(String communityQuestion) {
        this.communityQuestion = communityQuestion;
    }

    public String getCommunityFollowCount() {
        return communityFollowCount;
    }

    public void setCommunityFollowCount(String communityFollowCount) {
        this.communityFollowCount = communityFollowCount;
    }

    public String getCommunityAnswerCount() {
        return communityAnswerCount;
    }

    public void setCommunityAnswerCount(String communityAnswerCount) {
        this.communityAnswerCount = communityAnswerCount;
    }

    public String getCommunityUrl() {
        // The field stays raw and each read converts it through AppUtils.toAbsoluteBaseUrl, so the
        // value set and the value read need not be the same string.
        return AppUtils.toAbsoluteBaseUrl(communityUrl);
    }

    public void setCommunityUrl(String communityUrl) {
        this.communityUrl = communityUrl;
    }
}
