/*
 * Wraps a native byte array identified by pointerToNativeArray. setData frees any array already
 * held, asks native create for the stream's reported size, then copies the stream in chunks
 * through pushChunk; free releases the array. Java code only ever assigns 0 to the handle, so any
 * nonzero value comes from the native methods, and @Keep keeps the field and getter from being
 * stripped by code shrinking.
 */
package com.mitavik.mobile.ocr4;

import android.support.annotation.Keep;
import android.util.Log;

import java.io.IOException;

public final class DataArray
{
	private static final String TAG = "DataArray";

	@Keep
	private final long pointerToNativeArray;

	public DataArray() {
		this.pointerToNativeArray = 0;
	}

	public DataArray(SizedInputStream data) throws IOException {
		this();
		try {
			setData(data);
		} catch (Exception e) {
			// Frees only if native create already stored a handle, then rethrows the original
			// exception; this compiles as IOException because the try block throws nothing else
			// that is checked.
			if (this.pointerToNativeArray != 0)
				this.free();
			throw e;
		}
	}

	@Keep
	public long getPointerToNativeArray() {
		return this.pointerToNativeArray;
	}

	public void setData(SizedInputStream data) throws IOException {
		if (data == null)
			throw new NullPointerException("data is null.");

		if (this.pointerToNativeArray != 0)
			this.free();

		boolean created = false;
		try {
			// The size is cast to int; an Error from create is logged and treated like a false
			// return, which becomes OutOfMemoryError.
			created = create((int)data.getSize());
		} catch (Error e) {
			Log.e(TAG, e.toString());
		}
		if (!created)
			throw new OutOfMemoryError();

		transfer(data);
	}

	private void transfer(SizedInputStream data) throws IOException {
		// Each transfer has its own copy buffer, so arrays filled on two threads do not mix; each
		// read moves at most 65536 bytes.
		byte[] readBuffer = new byte[65536];
		int read;
		// Stops when read returns 0 or -1, and each push passes only the bytes read, so a final
		// read of 1000 bytes pushes length 1000.
		while ((read = data.read(readBuffer, 0, readBuffer.length)) > 0)
			pushChunk(readBuffer, read);
	}

	private native boolean create(int length);

	private native void pushChunk(byte[] array, int length);

	public native void free();

}
