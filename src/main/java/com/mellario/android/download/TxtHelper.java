/*
 * Persists one download's state (URL, location, downloaded count, file size and per-part progress)
 * to a line-based text file and rebuilds a LogEntity from it. save writes one TAG->value line per
 * field, with the parts as comma-separated index:progress pairs. read matches each line by its tag
 * prefix, so line order does not matter and lines with no known tag are ignored. read rejects a
 * file that has no non-blank URL, and it rethrows checked failures unchanged even though it
 * declares none.
 */
package com.mellario.android.download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.StringUtils;

abstract class TxtHelper {
	/**
	 * read and save both use these prefixes, so they must stay identical or saved files stop
	 * parsing; no prefix starts another, so at most one branch in read matches a line.
	 */
	private static final String TAG_PROPERTY_URL = "URL->";
	private static final String TAG_PROPERTY_LOCATION = "LOCATION->";
	private static final String TAG_PROPERTY_DOWNLOADED = "DOWNLOADED->";
	private static final String TAG_PROPERTY_FILESIZE = "FILESIZE->";
	private static final String TAG_PROPERTY_PARTS = "PARTS->";

	/**
	 * 从文件中读取一组下载参数实体
	 */
	public static LogEntity read(File file) {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));

			LogEntity entity = new LogEntity();

			try {
				String line = null;

				// readLine accepts the CRLF endings that save writes, and trim also removes
				// leading or trailing spaces before the prefix test.
				while ((line = reader.readLine()) != null) {
					line = line.trim();

					if (line.startsWith(TAG_PROPERTY_URL)) {
						// If a tag appears more than once, each match overwrites the field, so the
						// last line with that tag wins.
						entity.url = StringUtils.substringAfter(line,
								TAG_PROPERTY_URL);
					} else if (line.startsWith(TAG_PROPERTY_LOCATION)) {
						entity.location = StringUtils.substringAfter(line,
								TAG_PROPERTY_LOCATION);
					} else if (line.startsWith(TAG_PROPERTY_DOWNLOADED)) {
						// A non-numeric value, or one outside int range, throws
						// NumberFormatException, which leaves read through the catch blocks below.
						entity.downloaded = Integer.parseInt(StringUtils
								.substringAfter(line, TAG_PROPERTY_DOWNLOADED));
					} else if (line.startsWith(TAG_PROPERTY_FILESIZE)) {
						entity.filesize = Integer.parseInt(StringUtils
								.substringAfter(line, TAG_PROPERTY_FILESIZE));
					} else if (line.startsWith(TAG_PROPERTY_PARTS)) {
						String strParts = StringUtils.substringAfter(line,
								TAG_PROPERTY_PARTS);

						// An empty PARTS line, which save writes for an entity with no parts,
						// skips addParts entirely.
						if (StringUtils.isNotBlank(strParts)) {
							Map<Integer, Integer> parts = new HashMap<Integer, Integer>();
							String[] arrParts = strParts.split(",");

							if (arrParts != null && arrParts.length > 0) {
								for (String strPart : arrParts) {
									if (StringUtils.isNotBlank(strPart)) {
										// Splits on the last colon, so "3:450" gives index 3 and
										// progress 450.
										int index = Integer
												.parseInt(StringUtils
														.substringBeforeLast(
																strPart, ":"));
										int progress = Integer
												.parseInt(StringUtils
														.substringAfterLast(
																strPart, ":"));

										// A repeated index in the same line keeps only its last
										// progress value.
										parts.put(index, progress);
									}
								}
							}

							entity.addParts(parts);
						}
					}
				}

				if (StringUtils.isBlank(entity.url)) {
					// Thrown after the whole file is read when no URL line or only an empty one
					// was found; the finally block still closes the reader.
					throw new Exception("读取文件失败!");
				} else {
					return entity;
				}
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					reader.close();
				} catch (Exception _e) {
				}
			}
		} catch (Throwable t) {
			// Passes IOException, parse errors and the missing-URL exception to the caller as they
			// are.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 将一组下载参数实体存入一个文件
	 */
	public static void save(File file, LogEntity entity) throws IOException {
			BufferedWriter writer = null;

			try {
				// FileWriter truncates an existing file, so each save replaces the whole record.
				writer = new BufferedWriter(new FileWriter(file));

				writer.write(TAG_PROPERTY_URL + entity.url);
				writer.write("\r\n");
				writer.write(TAG_PROPERTY_LOCATION + entity.location);
				writer.write("\r\n");
				writer.write(TAG_PROPERTY_DOWNLOADED + entity.downloaded);
				writer.write("\r\n");
				writer.write(TAG_PROPERTY_FILESIZE + entity.filesize);
				writer.write("\r\n");

				Map<Integer, Integer> parts = entity.getParts();
				Iterator<Map.Entry<Integer, Integer>> itPart = parts.entrySet()
						.iterator();
				String record = "";

				while (itPart.hasNext()) {
					Map.Entry<Integer, Integer> e = itPart.next();
					// Each entry is appended with a trailing comma, so {0:100, 1:200} builds
					// "0:100,1:200," in the map's iteration order.
					record = new StringBuilder(String.valueOf(record))
							.append(e.getKey()).append(":")
							.append(e.getValue()).append(",").toString();
				}

				// Drops the final comma. An empty map writes just "PARTS->". No line break follows
				// this last line.
				writer.write(TAG_PROPERTY_PARTS
						+ (record.length() > 0 ? StringUtils
								.substringBeforeLast(record, ",") : ""));
				writer.flush();
			} catch (Exception e) {
				throw e;
			} finally {
				// The writer is null only if opening the file failed; a failure on close is
				// ignored so the original exception is the one that propagates.
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
					}
				}
			}
	}

	// 不声明受检异常，将异常原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
