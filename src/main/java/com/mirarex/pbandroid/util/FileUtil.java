/*
 * Computes a file's CRC32 by streaming it in 8 KB blocks, so a large file is never loaded whole.
 */
package com.mirarex.pbandroid.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileUtil {

	/** 文件的CRC32校验码（十进制文本） */
	public static String getCRC32(String path) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				crc.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// The unsigned 32-bit value, from 0 to 4294967295, as decimal text.
		return String.valueOf(crc.getValue());
	}
}
