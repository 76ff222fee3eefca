/*
 * Builds analytics event names for actions on search results by joining fixed parts with
 * underscores. The two private mappers turn numeric source and operation codes into words, and
 * each falls back to a default word for unknown codes.
 */
package com.tallatix.android.component.log.behavior.modules

/**
 * 项目中与搜索相关的行为事件名
 */
object SearchBookBehavior {
    // 搜索行为事件名
    private const val SEARCH_NAME = "search"

    /**
     * Never returns null despite the nullable type. For example, type 2, isFirst true and opType 1
     * give "search_hotWord_searchResult_firstBook_addtoBookshelf".
     */
    fun getRankingBehaviorName(type: Int, isFirst: Boolean, opType: Int): String? {
        return SEARCH_NAME + "_" + getNameByType(type) + "_" +
                "searchResult" + "_" + (if (isFirst) "firstBook" else "otherBook") + "_" + getOpType(opType)
    }

    private fun getNameByType(type: Int): String? {
        when (type) {
            1 -> return "history"
            2 -> return "hotWord"
            3 -> return "keyWord"
            4 -> return "association"
        }
        // Any other code, such as 0 or a negative number, is reported as "keyWord", the same as
        // type 3.
        return "keyWord"
    }

    // 操作类型
    private const val OP_TYPE_ADD = 1 // 加入书架
    private const val OP_TYPE_ITEM = 2 // 点击item
    private const val OP_TYPE_READER = 3 // 开始阅读

    private fun getOpType(opType: Int): String? {
        when (opType) {
            OP_TYPE_ADD -> return "addtoBookshelf"
            OP_TYPE_ITEM -> return "bookdetail"
            OP_TYPE_READER -> return "reader"
        }
        // Unknown operation codes are reported as "bookdetail", the same as OP_TYPE_ITEM.
        return "bookdetail"
    }
}
