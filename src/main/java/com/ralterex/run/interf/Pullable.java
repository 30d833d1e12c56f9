package com.ralterex.run.interf;

public interface Pullable {
	/**
	 * ListView 判断是否可以向下拉
	 * 
	 * @return true 可以
	 */
	boolean canPullDown();

	/**
	 * ListView 判断是否可以向上拉
	 * 
	 * @return true 可以
	 */
	boolean canPullUp();
}
