/*
 * A string-keyed map built empty, from another map, or from JSON object text, and read by
 * slash-separated paths such as "items/0/name". A path lookup walks nested maps by key and lists
 * or arrays by numeric index. Each typed getter then writes the found value as compact Nutz JSON
 * and parses that text back as the requested type. Getters taking a default catch any exception
 * and return the default instead.
 */
package com.ralterex.run.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralterex.run.asserts.Asserts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

public class PathMap extends HashMap<String, Object>  implements Parcelable{

	private static final long serialVersionUID = -2441786998760701641L;
	
	public PathMap() {
		super();
	}
	@SuppressWarnings("unchecked")
	public PathMap(Object map) {
		super();
		// Copies entries one level deep, so nested maps and lists stay the same objects; the
		// two-argument put binds to HashMap.put, not the varargs put.
		if (!(map instanceof Map<?, ?>)) {
			throw new IllegalArgumentException("传入的参数必须是个Map类，当前类为:" + map.getClass());
		}
		Map<String, Object> mpv = (Map<String, Object>) map;
		Set<Map.Entry<String,Object>> entys = mpv.entrySet();
		for (Map.Entry<String,Object> entyo : entys) {
			this.put(entyo.getKey(), entyo.getValue());
		}
	}

	/**
	 * json转换对象
	 * 
	 */

	@SuppressWarnings("unchecked")
	public PathMap(String mapJsonString) {
		super();
		// JSON whose top level is not an object, such as an array, is rejected here.
		Object map = Json.fromJson(mapJsonString);
		if (!(map instanceof Map<?, ?>)) {
			throw new IllegalArgumentException("传入的参数必须是个Map类");
		}
		Map<String, Object> mpv = (Map<String, Object>) Json
				.fromJson(mapJsonString);
		Set<Map.Entry<String,Object>> entys = mpv.entrySet();
		for (Map.Entry<String,Object> entyo : entys) {
			this.put(entyo.getKey(), entyo.getValue());
		}
	}

	/**
	 * 参数必须是配对的
	 */
	public void put(Object... args) {  
		put(false, args);
	}

	/**
	 * Takes alternating keys and values, e.g. put(true, "a", 1, "b", null) stores only "a"; with
	 * ignoreNull false, a null key or value goes to Asserts.notNull instead of being skipped.
	 */
	public void put(boolean ignoreNull, Object... args) {
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("参数键值对必须配对，现在为单数");
		}
		for (int i = 0; i < args.length; i += 2) {
			Object key = args[i];
			if (key == null && ignoreNull) {
				continue;
			}
			Asserts.notNull(key, "键值对中的键不能为空");
			Object value = args[i + 1];
			if (value == null && ignoreNull) {
				continue;
			}
			Asserts.notNull(value, "键值对中的值不能为空");
			// Keys are stored by toString, so put(1, "x") stores the key "1".
			this.put(key.toString(), value);
		}
	}

	@SuppressWarnings("unchecked")
	private Object getCollection(String path) {

		// E.g. "list/1/id" on {"list":[{"id":5},{"id":7}]} gives the list, then element 1, then 7.
		// An index past the end returns null, and a numeric segment on a map is looked up as a
		// string key.
		String[] stack = path.split("/");
		int length = stack.length;
		Object o = this;
		for (int i = 0; i < length; i++) {
			String key = stack[i];
			if (isNum(key) && isListArr(o)) {
				int pos = Integer.parseInt(key);
				if (o instanceof List) {
					if (((List<Object>) o).size() <= pos) {
						return null;
					}
					o = ((List<Object>) o).get(pos);
				} else if (o instanceof Object[]) {
					if (((Object[]) o).length <= pos) {
						return null;
					}
					o = ((Object[]) o)[pos];
				} else {
					return null;
				}
				continue;
			} else if (o instanceof Map<?, ?>) {
				o = ((Map<String, Object>) o).get(key);
			} else {
				// Reached when a segment meets a value that is neither a container nor a map, such
				// as null after a missing key.
				Asserts.notNull(null, "对不起，你的参数不合法");
			}

		}
		return o;
	}

	public <T> List<T> getList(String path, Class<T> claz) {
		return Json.fromJsonAsList(claz,  
				Json.toJson(getCollection(path), JsonFormat.compact()));
	}

	public <T> T[] getArray(String path, Class<T> claz) {
		return Json.fromJsonAsArray(claz,
				Json.toJson(getCollection(path), JsonFormat.compact()));
	}

	public PathMap getPathMap(String path) {
		return new PathMap(Json.toJson(getCollection(path),
				JsonFormat.compact()));
	}

	/**
	 * The found value is turned into text and parsed again, so the result is a new object rather
	 * than the stored one.
	 */
	public <T> T get(String path, Class<T> type) {
		return Json.fromJson(type, Json.toJson(getCollection(path),
				JsonFormat.compact()));
	}

	private boolean isListArr(Object obj) {
		return obj instanceof List || obj instanceof Object[];
	}

	private boolean isNum(Object obj) {
		if (obj == null) {
			return false;
		}
		try {
			Long.parseLong(obj.toString());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 获取Integer数据，未获得时抛出异常
	 */
	public int getInt(String path) {
		// If get yields null, unboxing it to int throws NullPointerException.
		return get(path, Integer.class);
	}

	/**
	 * 获取Integer数据，未获得时返回默认值
	 */

	public int getInt(String path, int deft) {
		// Any Exception from lookup, conversion or unboxing results in deft being returned.
		try {
			return getInt(path);
		} catch (Exception e) {
		}

		return deft;
	}

	/**
	 * 获取Long数据，未获得时抛出异常
	 */
	public long getLong(String path) {
		return get(path, Long.class);
	}

	/**
	 * 获取Long数据，未获得时返回默认值
	 */

	public long getLong(String path, long deft) {
		try {

			return getLong(path);
		} catch (Exception e) {
		}

		return deft;
	}

	/**
	 * 获取String数据
	 */
	public String getString(String path) {
		return get(path, String.class);
	}

	/**
	 * 获取String数据，出错时返回默认值
	 */

	public String getString(String path, String deft) {
		try {

			return getString(path);
		} catch (Exception e) {
		}

		return deft;
	}

	/**
	 * 获取Boolean数据，未获得时抛出异常
	 */
	public boolean getBoolean(String path) {
		return get(path, Boolean.class);
	}

	/**
	 * 获取Boolean数据，未获得时返回默认值
	 */

	public boolean getBoolean(String path, boolean deft) {
		try {

			return getBoolean(path);
		} catch (Exception e) {
		}

		return deft;
	}
	
	/**
	 * Serializes the whole map, nested values included, as compact JSON.
	 */
	public String json() {
		return Json.toJson(this,JsonFormat.compact());
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
