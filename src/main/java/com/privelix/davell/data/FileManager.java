package com.privelix.davell.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects in the app's files folder, one file per key, by Java serialization.
 */
public class FileManager {

	/**
	 * The app's files folder, set when the application starts.
	 */
	public static File dir;

	public static void writeObjectToFile(String key, Object o) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
			out.writeObject(o);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	public static Object readObjectFromFile(String key) throws IOException {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
