/**
 * Growable array of objects, doubling from 8 slots when full, with casting getters for strings and
 * Integers. size counts the items, and readStrings copies the first out.length items.
 */
public class SpriteList {

	public int size;
	private Object[] items = new Object[8];

	public void add(Object item) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public Object get(int i) {
		return items[i];
	}

	public String getString(int i) {
		return (String) items[i];
	}

	public int getInt(int i) {
		return ((Integer) items[i]).intValue();
	}

	public void readStrings(String[] out) {
		System.arraycopy(items, 0, out, 0, out.length);
	}
}
