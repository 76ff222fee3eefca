/*
 * One page of search results: question items, an end flag, a question URL and two screen flags.
 * The nested SearchResult holds one question's text, best answer, counts, labels and link.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 鱼塘搜索结果的一页
 */
public class YuTangSearchResult {

    /**
     * Null rather than empty when the page has no list.
     */
    private List<SearchResult> communityDocss;

    /**
     * A per-page flag. Unlike RankingListResult, there is no addList here, so the caller must
     * append pages itself.
     */
    private boolean end;

    /**
     * questionUrl and the two screen flags describe the page, not a single item.
     */
    private String questionUrl;

    private boolean questionScreen;

    private boolean communityScreen;

    public List<SearchResult> getCommunityDocss() {
        return communityDocss;
    }

    public boolean isEnd() {
        return end;
    }

    public String getQuestionUrl() {
        return questionUrl;
    }

    public boolean isQuestionScreen() {
        return questionScreen;
    }

    public boolean isCommunityScreen() {
        return communityScreen;
    }

    /**
     * 一个问题及其最佳回答
     */
    public static class SearchResult {

        /**
         * Question text and best answer text; answerContent may be null when there is no answer.
         */
        private String content;

        private String answerContent;

        /**
         * Counts are ints, so an absent count reads 0.
         */
        private int answerCount;

        private int followCount;

        /**
         * Null rather than empty when the question has no labels.
         */
        private List<String> labels;

        private String url;

        public String getContent() {
            return content;
        }

        public String getAnswerContent() {
            return answerContent;
        }

        public int getAnswerCount() {
            return answerCount;
        }

        public int getFollowCount() {
            return followCount;
        }

        public List<String> getLabels() {
            return labels;
        }

        public String getUrl() {
            return url;
        }
    }
}
