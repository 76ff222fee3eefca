/*
 * A message whose id decides what it means. Each constructor sets id and exactly one payload field
 * (arg1, msg or obj) and leaves the other fields at their defaults.
 */
package com.tallatix.android.model.json;

/**
 * EventBus 消息：id 区分消息种类，其余字段按种类携带数据
 */
public class EventMessage {

    private int id;

    private int arg1;

    private boolean flag;

    private String msg;

    private Object obj;

    public EventMessage(int id, int arg1) {
        this.id = id;
        this.arg1 = arg1;
    }

    public EventMessage(int id, String msg) {
        this.id = id;
        this.msg = msg;
    }

    /**
     * Java overload rules send a String argument to the String constructor. A String held in an
     * Object variable comes here instead and ends up in obj, not msg.
     */
    public EventMessage(int id, Object obj) {
        this.id = id;
        this.obj = obj;
    }

    public int getId() {
        return id;
    }

    public int getArg1() {
        return arg1;
    }

    public boolean getFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObj() {
        return obj;
    }
}
