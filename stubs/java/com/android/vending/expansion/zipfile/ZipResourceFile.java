/*
 * Stand-in for Google's APK-expansion zip library (not served by any registry): a small
 * replacement with only the members this project calls. It reads the zip's central directory for
 * each entry's data offset, and leaves decompression to java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	public static final class ZipEntryRO {
		private final File mFile;
		public String mFileName;
		public long mCRC32;
		public long mUncompressedLength;
		int mMethod;
		long mOffset; // of the entry's data in the file

		ZipEntryRO(File file) {
			mFile = file;
		}

		public String getZipFileName() {
			return mFile.getPath();
		}
	}

	private final File mFile;
	private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException {
		mFile = new File(zipFileName);
		RandomAccessFile raf = new RandomAccessFile(mFile, "r");
		try {
			ByteBuffer buf = ByteBuffer.allocate((int) Math.min(raf.length(), 0xFFFF + 22)).order(ByteOrder.LITTLE_ENDIAN);
			raf.seek(raf.length() - buf.capacity());
			raf.readFully(buf.array());
			int eocd = buf.capacity() - 22;
			while (eocd >= 0 && buf.getInt(eocd) != 0x06054b50)
				eocd--;
			if (eocd < 0)
				throw new IOException("Not a zip file: " + zipFileName);
			int count = buf.getShort(eocd + 10) & 0xFFFF;
			long dirOffset = buf.getInt(eocd + 16) & 0xFFFFFFFFL;
			ByteBuffer dir = ByteBuffer.allocate(buf.getInt(eocd + 12)).order(ByteOrder.LITTLE_ENDIAN);
			raf.seek(dirOffset);
			raf.readFully(dir.array());
			ByteBuffer local = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0, pos = 0; i < count; i++) {
				if (dir.getInt(pos) != 0x02014b50)
					throw new IOException("Bad central directory in " + zipFileName);
				ZipEntryRO entry = new ZipEntryRO(mFile);
				entry.mMethod = dir.getShort(pos + 10) & 0xFFFF;
				entry.mCRC32 = dir.getInt(pos + 16) & 0xFFFFFFFFL;
				entry.mUncompressedLength = dir.getInt(pos + 24) & 0xFFFFFFFFL;
				int nameLength = dir.getShort(pos + 28) & 0xFFFF;
				int extraLength = dir.getShort(pos + 30) & 0xFFFF;
				int commentLength = dir.getShort(pos + 32) & 0xFFFF;
				long localOffset = dir.getInt(pos + 42) & 0xFFFFFFFFL;
				entry.mFileName = new String(dir.array(), pos + 46, nameLength, StandardCharsets.UTF_8);
				raf.seek(localOffset);
				raf.readFully(local.array());
				entry.mOffset = localOffset + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
				mEntries.put(entry.mFileName, entry);
				pos += 46 + nameLength + extraLength + commentLength;
			}
		} finally {
			raf.close();
		}
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	/**
	 * @return The entry's uncompressed data, or null if there is no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		if (!mEntries.containsKey(assetPath))
			return null;
		final ZipFile zip = new ZipFile(mFile);
		return new java.io.FilterInputStream(zip.getInputStream(zip.getEntry(assetPath))) {
			@Override
			public void close() throws IOException {
				super.close();
				zip.close();
			}
		};
	}

	/**
	 * @return A descriptor on the zip file at a stored entry's data, or null when the entry is
	 *         missing or compressed.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipEntryRO entry = mEntries.get(assetPath);
		if (entry == null || entry.mMethod != 0)
			return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.mOffset, entry.mUncompressedLength);
		} catch (IOException e) {
			return null;
		}
	}
}
