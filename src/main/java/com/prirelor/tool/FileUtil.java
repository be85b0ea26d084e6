/*
 * Writes the text to the file as UTF-8, creating the file or replacing its content; a null text
 * writes an empty file.
 */
package com.prirelor.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
	public static void saveFileByString(File file, String text) throws IOException {
		Files.write(file.toPath(), Tools.toString(text).getBytes(StandardCharsets.UTF_8));
	}
}
