// Stand-in for the Umeng push SDK's UMessage: a push message and its custom field.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
