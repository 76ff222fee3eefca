/*
 * Defines a base class for one unit of work, identified by a badge and a nonzero integer id, with
 * a configuration chosen when it is built. The init block asks the subclass for its id and, if
 * needed, its config. Callers set a finish listener first, then call doAction, which runs onAction
 * and reports to the listener only if onAction throws. Two actions are equal when their badge and
 * id match.
 */
package com.tallatix.android.component.action

import android.content.Context

abstract class Action<T> @JvmOverloads constructor(
    mContext: Context,
    badge: T,
    mConfig: GuideAction? = null
) {

    protected var mContext: Context = mContext
    protected val badge: T = badge
    val mId: Int
    var mConfig: GuideAction

    /**
     * Must be set before doAction, because the failure path reads it.
     */
    protected lateinit var listener: OnActionFinishListener

    interface OnActionFinishListener {
        fun onActionFinish()
    }

    init {
        // Runs inside the base init, before subclass fields are set, so createId should return a
        // constant; it may be called twice, and zero throws IllegalStateException.
        mId = (if (createId() == 0) null else createId())
            ?: throw IllegalStateException("必须在 createId 方法中 指定 action id.")
        // Order: constructor argument, then createConfig(), then a default GuideAction.
        this.mConfig = (mConfig ?: createConfig() ?: GuideAction.Builder().build())!!
    }

    fun setActionFinishListener(listener: OnActionFinishListener) {
        this.listener = listener
    }

    fun setEmptyListenerAndDoAction() {
        setActionFinishListener(object : OnActionFinishListener {
            override fun onActionFinish() {
            }
        })
        doAction()
    }

    fun doAction() {
        try {
            onAction()
        } catch (e: Exception) {
            // If onAction throws, the listener is still told the action finished, so the caller
            // waiting on it can continue.
            listener.onActionFinish()
            e.printStackTrace()
        }
    }

    /**
     * 所有的 Action 必须指定 Id. 配置在 [ActionIds] 里.
     */
    abstract fun createId(): Int

    /**
     * 返回该 Action 的配置, 未在构造时传入配置时使用.
     */
    abstract fun createConfig(): GuideAction?

    /**
     * 当 Action 被调用时执行的操作
     */
    abstract fun onAction()

    abstract fun onDestroy()

    /**
     * 判断两个Action相等.中的两个条件
     * 1. 必须是相同的badge.
     * 2. 必须是相同的ActionId
     * @param other
     * @return
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Action<*>) {
            return false
        }
        if (other === this) {
            return true
        }
        val action = other as Action<*>
        return badge == action.badge && mId == action.mId
    }

    override fun hashCode(): Int {
        // Matches equals by mixing id and badge; for example id 0x1000 (4096) with badge hash 7
        // gives 4096 * 31 + 7 = 126983.
        return mId * 31 + badge!!.hashCode()
    }

    companion object {

        /**
         * Action 的优先级。优先级最低
         */
        const val PRIORITY_LOW = Integer.MAX_VALUE
        /**
         * Action 的优先级。一般优先级
         */
        const val PRIORITY_NORMAL = 0
        /**
         * Action 的优先级。优先级最高
         */
        const val PRIORITY_HIGH = Integer.MIN_VALUE
    }
}
