/*
 * Extends Executor with execute overloads that take int bit masks of conditions and events, plus a
 * background query and a per-event readiness check.
 */
package com.elvaren.base.tool;

import java.util.concurrent.Executor;

/**
 * 任务执行接口
 */
public interface TaskExecutor extends Executor {

    /**
     * Condition flags use bits 12 to 14 and event flags use bits 28 to 30, so values from both
     * sets can be ORed into one int without clashing.
     */
    int CONDITION_NETWORK_AVAILABLE = 1 << 12;//任务依赖网络可用
    int CONDITION_NETWORK_IDLE = 1 << 13;//任务依赖网络空闲
    int CONDITION_LOGINED = 1 << 14;//任务依赖已登录成功

    int EVENT_NETWORK_AVAILABLE = 1 << 28;//网络已经可用
    int EVENT_NETWORK_IDLE = 1 << 29;//网络已经空闲
    int EVENT_LOGINED = 1 << 30;//已经登录成功

    int OPTION_NONE = 0;


    void execute(Runnable runnable, int condition, int dropWhenHasEvent);

    void execute(Runnable runnable, int condition, int dropWhenHasEvent, int ignoreWhenHasEvent);

    void execute(Runnable runnable, int condition);

    boolean isBackground();

    boolean isReady(int event);

}
