package com.ralterex.run.adapter;

/**
 * 数组滚轮适配器
 * 
 * @param <T> 数组元素类型，显示 toString()
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	// 数据
	private T[] items;
	// 最长的一项的长度
	private int length;

	/**
	 * @param items 数据
	 * @param length 最长一项的长度
	 */
	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return length;
	}
}
