package com.tallatix.android.component.action;

import java.util.LinkedList;

/**
 * 弹窗队列: 同一时间只执行一个 Action, 当前的结束后由 showNext 执行下一个.
 * 与队列中或正在执行的 Action 相等(相同 badge 与 id)的不再入队.
 */
public class TaskHelper {

    private final LinkedList<Action> queue = new LinkedList<Action>();
    private Action current;

    public void enqueue(Action action) {
        if (action == null || action.equals(current) || queue.contains(action)) {
            return;
        }
        queue.add(action);
        if (current == null) {
            showNext();
        }
    }

    /**
     * 当前 Action 结束后调用, 队列为空时停下.
     */
    public void showNext() {
        current = queue.poll();
        if (current != null) {
            current.doAction();
        }
    }

    /**
     * 等待中与正在执行的 Action 数量.
     */
    public int getCount() {
        return queue.size() + (current == null ? 0 : 1);
    }
}
