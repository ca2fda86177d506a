/*
 * Stores values under short keys in two parallel arrays kept in ascending key order, so lookups
 * can use the search below. put inserts in order or replaces, remove closes the gap, and the
 * arrays double in size when full.
 */
package com.game.core;

/**
 * 短整型键值对的高效二分查找实现, 每次判断把查找范围减少一半
 * 
 *
 */
public final class ShortSortedMap
{
	// 放key的数组(按从小到大升序排列)
	private short[] keys;
	// 放value的数组
	private Object[] values;
	private int count;

	public ShortSortedMap()
	{
		this(10);
	}

	public ShortSortedMap(int initialCapacity)
	{
		// A zero capacity would stay zero after doubling in put, so at least 10 slots are used.
		if (initialCapacity <= 0)
		{
			initialCapacity = 10;
		}
		allocate(initialCapacity);
	}

	/**
	 * 二分查找法
	 * 
	 */
	public static int binarySearch(short[] sortedKeys, int toIndex, short key)
	{
		int low = 0;
		int high = toIndex - 1;
		while (low <= high)
		{
			if (sortedKeys[low] == key)
			{
				return low;
			}
			if (sortedKeys[high] == key)
			{
				return high;
			}
			int mid = (low + high) >> 1;

			if (sortedKeys[mid] == key)
			{
				return mid;
			}

			if (sortedKeys[mid] > key)
			{
				low = low + 1;
				high = mid - 1;
			} else
			{
				low = mid + 1;
				high = high - 1;
			}
		}
		return -1;
	}

	/**
	 * 二分查找法
	 * 
	 */
	public static int indexOf(short[] sortedKeys, short key)
	{
		return binarySearch(sortedKeys, sortedKeys.length, key);
	}

	private void allocate(int size)
	{
		keys = new short[size];
		values = new Object[size];
		count = 0;
	}

	public int size()
	{
		return count;
	}

	public Object get(short key)
	{
		int index = binarySearch(keys, count, key);
		if (index >= 0)
		{
			return (values[index]);
		} else
		{
			return null;
		}
	}

	public short keyAt(int index)
	{
		return keys[index];
	}

	public void put(short key, Object value)
	{
		// Growth happens before inserting, so the shift below always has a free slot at index
		// count.
		if (count >= keys.length)
		{
			int length = keys.length;
			int newLength = length << 1;
			short[] grownKeys = new short[newLength];
			System.arraycopy(keys, 0, grownKeys, 0, length);
			Object[] grownValues = new Object[newLength];
			System.arraycopy(values, 0, grownValues, 0, length);
			keys = null;
			keys = grownKeys;
			values = null;
			values = grownValues;
		}
		if (count == 0)
		{
			keys[0] = key;
			values[0] = value;
			count++;
		} else
		{
			// Absent keys go before the first larger key found by a linear scan. With keys {3,7},
			// putting 5 picks index 1, moves 7 to index 2, and count becomes 3.
			int index = binarySearch(keys, count, key);
			if (index < 0)
			{
				for (int i = 0; i < count; i++)
				{
					if (keys[i] > key)
					{
						index = i;
						break;
					}
				}
				if (index >= 0)
				{
					for (int i = count - 1; i >= index; i--)
					{
						keys[i + 1] = keys[i];
						values[i + 1] = values[i];
					}
					keys[index] = key;
					values[index] = value;
					count++;
				} else
				{
					keys[count] = key;
					values[count] = value;
					count++;
				}
			} else
			{
				// An existing key keeps its slot and only its value is replaced.
				values[index] = value;
			}
		}
	}

	public Object valueAt(int index)
	{
		return values[index];
	}

	public void clear()
	{
		for (int i = 0; i < count; i++)
		{
			values[i] = null;
			keys[i] = 0;
		}
		count = 0;
	}

	public void remove(short key)
	{
		int index = binarySearch(keys, count, key);
		if (index >= 0)
		{
			for (int i = index; i < count - 1; i++)
			{
				keys[i] = keys[i + 1];
				values[i] = values[i + 1];
			}
			// The last slot is nulled so the shifted-out value is not still referenced.
			values[count - 1] = null;
			count--;
		}
	}
}
