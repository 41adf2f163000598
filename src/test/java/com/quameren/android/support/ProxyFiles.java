/*
 * A Robolectric shadow of StorageManager: it copies the whole proxy content to a temporary file
 * when the descriptor is opened, and it hands out a plain descriptor of that file.
 */
package com.quameren.android.support;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * The platform's proxy-file bridge, which Robolectric lacks ("Failed to mount proxy bridge"): the descriptor that
 * StorageManager.openProxyFileDescriptor hands out reads the callback's bytes; here they are read through onGetSize/onRead
 * (as the reader of the descriptor would make them) into a temporary file, then onRelease.
 */
@Implements(value = StorageManager.class, isInAndroidSdk = false)
public class ProxyFiles extends ShadowStorageManager {
	@Implementation
	protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler) throws Exception {
		File copy = File.createTempFile("proxy", null);
		long size = callback.onGetSize();
		byte[] chunk = new byte[65536];
		try (FileOutputStream out = new FileOutputStream(copy)) {
			// All the content is read at once in 64 KiB chunks: for a size of 100000 that is one
			// read of 65536 bytes, then one of 34464. Each read advances by what onRead returned.
			for (long at = 0; at < size; ) {
				int n = callback.onRead(at, (int) Math.min(chunk.length, size - at), chunk);
				out.write(chunk, 0, n);
				at += n;
			}
		}
		// onRelease is called before returning, because no later reads of the callback can take
		// place.
		callback.onRelease();
		return ParcelFileDescriptor.open(copy, mode);
	}
}
