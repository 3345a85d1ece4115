/*
 * Computes a content fingerprint for a file. It reads the file in 4 MiB parts and takes the
 * SHA-256 hex of each part through hashPart. It joins those hex strings with commas in offset
 * order and returns the MD5 hex of the joined string. hashFile returns null as soon as any part
 * fails to read. md5Hex is public and can also be used alone on any string.
 */
package com.zalsatec.util;

import android.text.TextUtils;

import com.zalsatec.model.trans.PartInfo;
import com.zalsatec.util.digest.DigestUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileHasher {
	public static String hashFile(File file) {

		List<PartInfo> parts = new ArrayList<PartInfo>();

		long length = file.length();

		long size = 4194304L;
		// Ceiling division gives the part count: a 10 MiB file gives (10 + 4 - 1) / 4 = 3 parts of
		// 4, 4 and 2 MiB. An empty file gives 0 parts, so the digest is taken over an empty
		// string.
		long partcount = (length + size - 1) / size;

		long leftLength = file.length();

		for (int i = 0; i < partcount; i++) {
			PartInfo part = new PartInfo();
			part.offset = size * i;

			if (leftLength >= size) {
				part.length = size;
				leftLength = leftLength - size;
			} else {
				part.length = leftLength;
			}

			try {
				// The cast to int is within range because a part is at most 4 MiB. If a part
				// fails to read, no file hash is produced and null is returned.
				part.hash = hashPart(file, part.offset, (int) part.length);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			parts.add(part);
		}

		String allHex = "";
		if (!parts.isEmpty()) {

			for (PartInfo part : parts) {

				// The first hash starts the string, so the result has no leading comma.
				if (TextUtils.isEmpty(allHex)) {
					allHex = part.hash;
				} else {
					allHex = allHex + "," + part.hash;
				}

			}
		}

		String filehash = md5Hex(allHex);

		return filehash;
	}

	/**
	 * Opens its own read-only handle for each part, seeks to offset and reads up to length bytes.
	 * The finally block closes the handle whether or not the read throws.
	 */
	static String hashPart(File file, long offset, int length) throws FileNotFoundException, IOException {
		RandomAccessFile randomAccessFile = null;
		try {

			randomAccessFile = new RandomAccessFile(file, "r");
			randomAccessFile.seek(offset);

			byte[] tempbytes = new byte[length];
			randomAccessFile.read(tempbytes, 0, length);

			return DigestUtils.sha256Hex(tempbytes);
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {

				}
			}
		}
	}

	public static String md5Hex(final String clearString) {
		byte[] clearData;
		try {

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(clearString.getBytes("UTF-8"));
			clearData = messageDigest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException("Huh, MD5 should be supported?", nsae);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", uee);
		}

		StringBuilder hash = new StringBuilder(clearData.length * 2);
		for (byte data : clearData) {
			// Masking with 0xff turns a negative byte into 0..255, so -1 becomes 255 and is
			// written as ff.
			int intVal = data & 0xff;
			if (intVal < 0x10) {
				// pad single-digit values to two hex characters
				hash.append("0");
			}
			hash.append(Integer.toHexString(intVal));
		}
		return hash.toString();
	}

}
