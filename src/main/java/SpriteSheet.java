import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An indexed-colour PNG kept as bytes, whose palette can be rewritten before images are made
 * from it.
 */
public final class SpriteSheet {
	private static int[] crcTable;
	private byte[] data;
	private int length;
	// Offset of the PLTE chunk's length field, or -1 when the PNG has no palette.
	private int paletteChunk = -1;

	public SpriteSheet(String path) throws IOException {
		// Resources are read from the jar root, so a name without '/' is given one.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException("missing " + path);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		stream.close();
		data = bytes.toByteArray();
		length = data.length;
		// Chunks follow the 8-byte signature: length, type, data, CRC.
		int offset = 8;
		while (offset + 8 <= length) {
			int chunkLength = readInt(offset);
			if (data[offset + 4] == 'P' && data[offset + 5] == 'L'
					&& data[offset + 6] == 'T' && data[offset + 7] == 'E') {
				paletteChunk = offset;
				break;
			}
			offset += 12 + chunkLength;
		}
	}

	/**
	 * Palette entry i takes rgb[i] (0xRRGGBB); entries the PNG lacks are skipped. Each call
	 * overwrites the previous colours.
	 */
	public final void recolor(int[] rgb) {
		if (paletteChunk < 0) {
			return;
		}
		int chunkLength = readInt(paletteChunk);
		int start = paletteChunk + 8;
		int entries = Math.min(rgb.length, chunkLength / 3);
		for (int i = 0; i < entries; i++) {
			data[start + 3 * i] = (byte) (rgb[i] >> 16);
			data[start + 3 * i + 1] = (byte) (rgb[i] >> 8);
			data[start + 3 * i + 2] = (byte) rgb[i];
		}
		// The CRC covers the chunk type and data.
		int crc = crc32(paletteChunk + 4, chunkLength + 4);
		int end = start + chunkLength;
		data[end] = (byte) (crc >>> 24);
		data[end + 1] = (byte) (crc >>> 16);
		data[end + 2] = (byte) (crc >>> 8);
		data[end + 3] = (byte) crc;
	}

	/**
	 * Each call makes a new image from the current colours.
	 */
	public final Image createImage() {
		return Image.createImage(data, 0, length);
	}

	private int readInt(int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
				| (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	// The CRC-32 of PNG chunks (polynomial 0xEDB88320).
	private int crc32(int offset, int count) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		int c = 0xFFFFFFFF;
		for (int i = offset; i < offset + count; i++) {
			c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}
}
