package android.common;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class LruEvictionMap extends LinkedHashMap {
	private SoftLruCache owner;

	LruEvictionMap(SoftLruCache owner, int capacity) {
		// With accessOrder true, a get also refreshes an entry, so the eldest entry is the least
		// recently used one.
		super(capacity, 0.75F, true);
		this.owner = owner;
	}

	// Entries pushed out of the hard cache are kept as soft references
	@Override
	protected final boolean removeEldestEntry(Map.Entry entry) {
		boolean evicted = false;
		// At most one entry moves per put. Returning true removes it from this map after it has
		// been copied to the soft tier.
		if (size() > this.owner.maxSize) {
			this.owner.softCache.put(entry.getKey(),
					new SoftReference(entry.getValue()));
			evicted = true;
		}
		return evicted;
	}
}
