package com.ralterex.run.prttoref;

import android.view.View;

/**
 * 下拉刷新的回调：是否可以开始下拉，以及松手后开始刷新
 */
public interface PtrHandler {

    /**
     * 手指向下拖动时询问：内容是否已在顶部，可以开始下拉
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * 下拉超过头部高度后松手，开始刷新；刷新结束后调用 frame.refreshComplete()
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
