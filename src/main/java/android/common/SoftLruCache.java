/*
 * Two-level cache keyed by strings. Recently used values sit in a strongly held, access-ordered
 * map; once that map holds more than maxSize entries, its eldest entry moves into softCache as a
 * SoftReference, which the garbage collector may clear. get checks the hard map first, then
 * promotes a still-live soft entry back into it and removes the soft slot.
 */
package android.common;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftLruCache {
	int maxSize;
	private final HashMap hardCache;
	final ConcurrentHashMap softCache;

	public SoftLruCache() {
		this(30);
	}

	public SoftLruCache(int capacity) {
		// The 30 is overwritten at once. The maps start at half the limit (15 for the default of
		// 30), but the hard map still grows to maxSize entries before it evicts.
		this.maxSize = 30;
		this.maxSize = capacity;
		this.hardCache = new LruEvictionMap(this, this.maxSize / 2);
		this.softCache = new ConcurrentHashMap(this.maxSize / 2);
	}

	public final Object get(String key) {
		Object value;
		synchronized (this.hardCache) {
			value = this.hardCache.get(key);
			if (value != null) {
				this.hardCache.remove(key);
				this.hardCache.put(key, value);
				return value;
			}
		}
		SoftReference<?> reference = (SoftReference<?>) this.softCache.get(key);
		value = null;
		if (reference != null) {
			value = reference.get();
			if (value != null) {
				put(key, value);
			}
			this.softCache.remove(key);
		}
		return value;
	}

	public final Object put(String key, Object value) {
		synchronized (this.hardCache) {
			this.hardCache.remove(key);
			return this.hardCache.put(key, value);
		}
	}

	public final void clear() {
		this.softCache.clear();
		synchronized (this.hardCache) {
			this.hardCache.clear();
		}
		System.gc();
	}
}
