/*
 * Reads packaged resources: big-endian numbers and byte runs from a stream, length-prefixed short
 * arrays, int matrices and images. The array, matrix and image loaders print a message and return
 * null on failure rather than throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	// 便于资源读取处理

	public static int readUnsignedShort(InputStream input) throws IOException {
		// Big-endian: bytes 0x01 then 0x02 give 258. A -1 from end of stream masks to 0xFF.
		return ((input.read() & 0xFF) << 8 | input.read() & 0xFF);
	}

	public static int readBytes(InputStream input, byte[] buffer, int start, int len) {
		try {
			for (int i = 0; i < len; i++)
				buffer[start + i] = (byte) input.read();
			return len;
		} catch (Exception e) {
		}
		return -1;
	}

	public static short[] loadShortArray(String path) {
		short[] values = null;
		try {
			// path.getClass() is String.class, so a path without a leading slash is resolved
			// relative to that class's package. A missing resource gives a null stream, which ends
			// in the catch and a null result.
			DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
			// The format is an int count followed by that many big-endian shorts.
			values = new short[input.readInt()];
			for (short s = 0; s < values.length; s = (short) (s + 1)) {
				values[s] = input.readShort();
			}
			input.close();
		} catch (Exception e) {
			System.out.println("ActorScript: err=" + path);
			values = null;
		}
		return values;
	}

	public static int[][] loadIntMatrix(String path) {
		int[][] matrix = null;
		try {
			DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Dimension expressions are evaluated left to right, so rows come first, then columns.
			// Values follow row by row, so a 2x3 matrix takes 8 header bytes plus 24 bytes of
			// data.
			matrix = new int[input.readInt()][input.readInt()];
			for (int i = 0; i < matrix.length; i++) {
				for (int j = 0; j < matrix[i].length; j++)
					matrix[i][j] = input.readInt();
			}
			input.close();
		} catch (Exception e) {
			System.out.println("Script: err");
			matrix = null;
		}
		return matrix;
	}

	public static Image loadImage(String imageName) {
		Image image = null;
		try {
			image = Image.createImage(imageName);
		} catch (IOException e) {
			System.out.println("LoadingImage err:" + imageName);
		}
		return image;
	}

}
