package com.ralterex.run.widget;

/**
 * 可以告诉外部容器自己是否已经滑到顶部或底部的 View
 */
public interface ObservableView {

	/** 已经滑到顶部（不能再往上滚） */
	boolean isTop();

	/** 已经滑到底部（不能再往下滚） */
	boolean isBottom();
}
