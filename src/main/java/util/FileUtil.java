package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for the configuration, certificates, heartbeat and log folders.
 */
public class FileUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {}

	/**
	 * A file is valid when it exists, is a readable regular file and is not empty.
	 * @param f
	 * @return true when the file can be used
	 */
	public static boolean isFileValid(File f) {
		if (f == null) {
			return false;
		}
		boolean valid = f.isFile() && f.canRead() && f.length() > 0;
		if (!valid) {
			LOGGER.warn("File {} does not exist, is not readable, or is empty", f.getAbsolutePath());
		}
		return valid;
	}

	/**
	 * Writes the content to the file, replacing what it held. Missing parent folders are created.
	 * @param f
	 * @param content
	 * @throws IOException
	 */
	public static void writeToFile(File f, String content) throws IOException {
		writeToFile(f, content, false);
	}

	/**
	 * Writes the content to the file, at its end when append is true and replacing what it held
	 * otherwise. Missing parent folders are created.
	 * @param f
	 * @param content
	 * @param append
	 * @throws IOException
	 */
	public static void writeToFile(File f, String content, boolean append) throws IOException {
		Path path = f.toPath();
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		if (append) {
			Files.write(path, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			Files.write(path, content.getBytes(StandardCharsets.UTF_8));
		}
		LOGGER.debug("Wrote {} characters to {}", content.length(), f.getAbsolutePath());
	}

	/**
	 * Creates the directory and any missing parent folders. A directory that already exists is
	 * left as it is; a failure is logged.
	 * @param directory
	 */
	public static void createDirectory(String directory) {
		try {
			Files.createDirectories(Paths.get(directory));
		} catch (IOException e) {
			LOGGER.error("Could not create directory {}: {}", directory, e.getMessage());
		}
	}

}
