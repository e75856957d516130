/*
 * Implements java.util.Map on h_2 by serving entrySet, keySet and values from one g_2 instance,
 * built on first use and cached in mapCollections. Each of its methods forwards to this map, so
 * work done through the views acts on it.
 */
package v;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation on top of an array-backed base map.
 */
public class ObjectMap extends h_2 implements Map {

	public ObjectMap () {
		super();
	}

	public ObjectMap (int initialCapacity) {
		super(initialCapacity);
	}

	public ObjectMap (h_2 map) {
		super(map);
	}

	@Override
	public Set entrySet () {
		return collections().l();
	}

	@Override
	public Set keySet () {
		return collections().m();
	}

	public final g_2 collections() {
		// Built lazily, once; later calls return the same instance.
		if (mapCollections == null) {
			mapCollections = new g_2() {
				@Override
				public int e(Object key) {
					return ObjectMap.this.f(key);
				}

				@Override
				public void a () {
					ObjectMap.this.clear();
				}

				@Override
				public Object b(int index, int offset) {
					// Reads e at (index << 1) + offset, so index 3 with offset 1 reads slot 7.
					return ObjectMap.this.e[(index << 1) + offset];
				}

				@Override
				public int d() {
					return ObjectMap.this.i;
				}

				@Override
				public void h(int index) {
					ObjectMap.this.k(index);
				}

				@Override
				public void g(Object key, Object item) {
					ObjectMap.this.put(key, item);
				}

				@Override
				public int f(Object item) {
					return ObjectMap.this.h(item);
				}

				@Override
				public Object i(int index, Object defaultValue) {
					return ObjectMap.this.l(index, defaultValue);
				}

				@Override
				public Map c() {
					return ObjectMap.this;
				}
			};
		}
		return mapCollections;
	}

	public g_2 mapCollections;

	public boolean retainAll (Collection collection) {
		return g_2.p(this, collection);
	}

	@Override
	public void putAll (Map map) {
		// c receives the current i plus the incoming size before any put; for example, 5 + 3 = 8.
		c(i + map.size());
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection values () {
		return collections().n();
	}

}
