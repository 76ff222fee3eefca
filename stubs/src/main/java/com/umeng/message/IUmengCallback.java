// Stand-in for the Umeng push SDK's IUmengCallback: the enable callbacks the project implements.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String code, String message);
}
