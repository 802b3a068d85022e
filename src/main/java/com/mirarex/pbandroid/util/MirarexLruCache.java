/*
 * Keeps a running size beside an access-ordered LinkedHashMap. put adds to it and then trims,
 * remove and evictAllButTheList subtract from it, and trimming walks from the least recently used
 * entry. Every public call locks the cache.
 */
package com.mirarex.pbandroid.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A least-recently-used cache holding at most maxSize, measured by sizeOf (1 per entry unless
 * overridden). Besides the usual calls it can drop everything but a list of keys.
 */
public class MirarexLruCache<K, V> {

	/**
	 * Access order makes get move an entry to the end: with maxSize 2, put a, put b, get a and
	 * then put c evicts b.
	 */
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
	private final int maxSize;
	private int size;

	public MirarexLruCache(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Must return the same value for an entry every time it is asked, or size drifts from the true
	 * total.
	 */
	protected int sizeOf(K key, V value) {
		return 1;
	}

	public synchronized final V get(K key) {
		return map.get(key);
	}

	public synchronized final V put(K key, V value) {
		size += sizeOf(key, value);
		V previous = map.put(key, value);
		if (previous != null)
			size -= sizeOf(key, previous);
		trimToSize(maxSize);
		return previous;
	}

	public synchronized final V remove(K key) {
		V previous = map.remove(key);
		if (previous != null)
			size -= sizeOf(key, previous);
		return previous;
	}

	public synchronized final void evictAll() {
		// With -1 the loop runs until the map is empty, since even a size of 0 exceeds it.
		trimToSize(-1);
	}

	/** Drops every entry whose key is not in the list. */
	public synchronized final void evictAllButTheList(List<K> keys) {
		for (K key : new ArrayList<K>(map.keySet())) {
			if (!keys.contains(key))
				remove(key);
		}
	}

	private void trimToSize(int max) {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		while (size > max && it.hasNext()) {
			Map.Entry<K, V> eldest = it.next();
			size -= sizeOf(eldest.getKey(), eldest.getValue());
			it.remove();
		}
	}
}
