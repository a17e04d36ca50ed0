package com.elvaren.base.ui.app;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 进程内共享的图片内存缓存 (LRU, 按字节数限制大小)。
 */
public class ClientCache {

	private static final ClientCache _Instance = new ClientCache();

	private LruCache<Object, Bitmap> m_Cache;

	private ClientCache() {
		// An eighth of the heap the process may use.
		int maxBytes = (int) (Runtime.getRuntime().maxMemory() / 8);
		m_Cache = new LruCache<Object, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(Object key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static ClientCache getInstance() {
		return _Instance;
	}

	/**
	 * null when the key is null or not cached.
	 */
	public Bitmap get(Object key) {
		if (key == null) {
			return null;
		}
		return m_Cache.get(key);
	}

	/**
	 * A null key or bitmap is ignored.
	 */
	public void put(Object key, Bitmap bm) {
		if (key == null || bm == null) {
			return;
		}
		m_Cache.put(key, bm);
	}
}
