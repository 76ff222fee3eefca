package com.tallatix.android.model;

/**
 * 通用回调：结果以 Object 传回，由调用方按需转换。
 */
public interface CallBackInterface {

    Object callBack(Object obj);
}
