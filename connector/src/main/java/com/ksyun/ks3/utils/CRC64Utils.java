/*
 * Computes CRC-64 (ECMA) checksums as unsigned decimal strings. A value can come from streaming a
 * whole file, streaming an inclusive byte range of a file, or folding per-part server values
 * together in part-number order. parseServerCrc64 reads server strings and toUnsignedString
 * formats results, so together they round-trip 64-bit unsigned values.
 */
package com.ksyun.ks3.utils;

import com.ksyun.ks3.Crc64CheckedInputStream;
import com.ksyun.ks3.InputSubStream;
import com.ksyun.ks3.dto.PartETag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CheckedInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import valvavel.org.apache.commons.lang3.StringUtils;

public class CRC64Utils {
	private static final Log log = LogFactory.getLog(CRC64Utils.class);
	private static final int SIXTEEN_K = 1024 * 16;

	private CRC64Utils() {
	}

	/**
	 * The loop only drains the stream and discards the data, since the checksum accumulates as
	 * bytes pass through the reader.
	 */
	public static String getCrc64Ecma(File file) throws IOException {
		try (CheckedInputStream checkedInputstream = new Crc64CheckedInputStream(Files.newInputStream(file.toPath()))) {
			byte[] buffer = new byte[SIXTEEN_K];
			int readBytes = 0;
			while (readBytes != -1) {
				readBytes = checkedInputstream.read(buffer, 0, buffer.length);
			}
			return toUnsignedString(checkedInputstream.getChecksum().getValue());
		}
	}

	/**
	 * Both indices are inclusive: startIndex 0 and endIndex 99 give a length of 100 bytes.
	 */
	public static String getCrc64Ecma(File file,long startIndex,long endIndex) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			try (InputSubStream inputSubStream = new InputSubStream(in,startIndex,endIndex - startIndex + 1, true)) {
				try (CheckedInputStream checkedInputstream = new Crc64CheckedInputStream(inputSubStream)) {
					byte[] buffer = new byte[SIXTEEN_K];
					int readBytes = 0;
					while (readBytes != -1) {
						readBytes = checkedInputstream.read(buffer, 0, buffer.length);
					}
					return toUnsignedString(checkedInputstream.getChecksum().getValue());
				}
			}
		}
	}

	public static String getCrc64Ecma(List<PartETag> partETags) {
		if (partETags == null || partETags.isEmpty()) {
			return null;
		}

		// Sorts the caller's list in place, because combining depends on order and each part must
		// follow the one before it.
		Collections.sort(partETags, new Comparator<PartETag>() {
			@Override
			public int compare(PartETag o1, PartETag o2) {
				return o1.getPartNumber() - o2.getPartNumber();
			}
		});
		Long firstCrc64Ecma = parseServerCrc64(partETags.get(0).getCrc64Ecma());
		if (firstCrc64Ecma == null) {
			return null;
		}
		// The first part seeds the running value, and each later part is appended using its own
		// size. Any part without a numeric checksum makes the whole result null.
		CRC64 crc64 = new CRC64(firstCrc64Ecma);
		for (int i = 1; i < partETags.size(); i++) {
			PartETag partETag = partETags.get(i);
			Long crc64Ecma = parseServerCrc64(partETag.getCrc64Ecma());
			if (crc64Ecma == null) {
				return null;
			}
			crc64 = CRC64.combine(crc64, new CRC64(crc64Ecma), partETag.getPartSize());
		}
		return toUnsignedString(crc64.getValue());
	}

	public static Long parseServerCrc64(String value) {
		if (StringUtils.isBlank(value) || !StringUtils.isNumeric(value)) {
			return null;
		}
		// Only the low 64 bits are kept, so "18446744073709551615" becomes -1. Signs and decimal
		// points fail isNumeric and yield null.
		return new BigInteger(value).longValue();
	}

	public static String toUnsignedString(long value) {
		return toUnsignedString(value, 10);
	}

	/**
	 * Masking with 64 one-bits reads the long as unsigned, so -1 prints as "18446744073709551615".
	 */
	public static String toUnsignedString(long value, int radix) {
		BigInteger unsignedValue = BigInteger.valueOf(value).and(
				new BigInteger("FFFFFFFFFFFFFFFF", 16));
		return unsignedValue.toString(radix);
	}
}
