package com.galvarex.facebookreader.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) into whole frames with their delays and the loop count of its
 * NETSCAPE2.0 block.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private static final int MAX_CODE_BITS = 12;

	private byte[] data;
	private int pos;
	private int width;
	private int height;
	private int[] globalColorTable;
	private int backgroundIndex;
	/** Iterations; 0 repeats for ever. */
	private int loopCount = 1;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();

	// graphic control of the next image
	private int disposal;
	private boolean transparency;
	private int transparentIndex;
	private int delay;

	public int read(InputStream is) {
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			is.close();
			data = out.toByteArray();
			return decode();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		} catch (RuntimeException e) {
			return STATUS_FORMAT_ERROR;
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	public int getLoopCount() {
		return loopCount;
	}

	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/**
	 * Display time of frame n in milliseconds.
	 */
	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	private int decode() {
		if (data.length < 13 || !"GIF".equals(new String(data, 0, 3))) {
			return STATUS_FORMAT_ERROR;
		}
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = readByte();
		backgroundIndex = readByte();
		readByte(); // pixel aspect ratio
		if ((packed & 0x80) != 0) {
			globalColorTable = readColorTable(2 << (packed & 7));
		}
		int[] canvas = new int[width * height];
		int[] previous = null;
		int lastDisposal = 0;
		int[] lastRect = null;
		while (pos < data.length) {
			int code = readByte();
			if (code == 0x2C) { // image
				if (lastDisposal == 2 && lastRect != null) {
					fill(canvas, lastRect, 0);
				} else if (lastDisposal == 3 && previous != null) {
					System.arraycopy(previous, 0, canvas, 0, canvas.length);
				}
				previous = disposal == 3 ? canvas.clone() : null;
				lastRect = readImage(canvas);
				lastDisposal = disposal;
				frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				delays.add(delay);
				disposal = 0;
				transparency = false;
				delay = 0;
			} else if (code == 0x21) { // extension
				int label = readByte();
				if (label == 0xF9) {
					readByte(); // block size
					int flags = readByte();
					disposal = (flags >> 2) & 7;
					transparency = (flags & 1) != 0;
					delay = readShort() * 10;
					transparentIndex = readByte();
					skipBlocks();
				} else if (label == 0xFF) {
					byte[] app = readBlock();
					if (new String(app).startsWith("NETSCAPE2.0")) {
						byte[] sub;
						while ((sub = readBlock()).length > 0) {
							if (sub[0] == 1 && sub.length >= 3) {
								loopCount = (sub[1] & 0xff) | ((sub[2] & 0xff) << 8);
							}
						}
					} else {
						skipBlocks();
					}
				} else {
					skipBlocks();
				}
			} else { // 0x3B trailer, or anything unknown
				break;
			}
		}
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	/**
	 * Draws one image onto the canvas and returns its rectangle {x, y, w, h}.
	 */
	private int[] readImage(int[] canvas) {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColorTable;
		boolean interlaced = (packed & 0x40) != 0;
		byte[] pixels = decodeLzw(iw * ih);
		int[] rows = new int[ih];
		if (interlaced) {
			int r = 0;
			int[][] passes = { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } };
			for (int[] pass : passes) {
				for (int y = pass[0]; y < ih; y += pass[1]) {
					rows[r++] = y;
				}
			}
		} else {
			for (int y = 0; y < ih; y++) {
				rows[y] = y;
			}
		}
		for (int r = 0; r < ih; r++) {
			int cy = iy + rows[r];
			if (cy >= height) {
				continue;
			}
			for (int x = 0; x < iw && ix + x < width; x++) {
				int index = pixels[r * iw + x] & 0xff;
				if (!(transparency && index == transparentIndex) && colors != null && index < colors.length) {
					canvas[cy * width + ix + x] = colors[index];
				}
			}
		}
		return new int[] { ix, iy, iw, ih };
	}

	private byte[] decodeLzw(int pixelCount) {
		int minCodeSize = readByte();
		byte[] out = new byte[pixelCount];
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[1 << MAX_CODE_BITS];
		byte[] suffix = new byte[1 << MAX_CODE_BITS];
		byte[] stack = new byte[(1 << MAX_CODE_BITS) + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int written = 0;
		byte[] block = readBlock();
		int blockPos = 0;
		while (written < pixelCount) {
			while (bits < codeSize) {
				if (blockPos >= block.length) {
					if (block.length == 0) {
						return out;
					}
					block = readBlock();
					blockPos = 0;
					continue;
				}
				datum |= (block[blockPos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (old == -1) {
				out[written++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int in = code;
			int top = 0;
			if (code >= available) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (available < (1 << MAX_CODE_BITS)) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				if ((available & ((1 << codeSize) - 1)) == 0 && available < (1 << MAX_CODE_BITS)) {
					codeSize++;
				}
			}
			old = in;
			while (top > 0 && written < pixelCount) {
				out[written++] = stack[--top];
			}
		}
		skipBlocks();
		return out;
	}

	private int[] readColorTable(int count) {
		int[] table = new int[count];
		for (int i = 0; i < count; i++) {
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	private void fill(int[] canvas, int[] rect, int color) {
		for (int y = rect[1]; y < rect[1] + rect[3] && y < height; y++) {
			Arrays.fill(canvas, y * width + rect[0], Math.min(y * width + rect[0] + rect[2], (y + 1) * width), color);
		}
	}

	private byte[] readBlock() {
		int size = readByte();
		byte[] block = Arrays.copyOfRange(data, pos, pos + size);
		pos += size;
		return block;
	}

	private void skipBlocks() {
		while (pos < data.length && readBlock().length > 0) {
		}
	}

	private int readByte() {
		return data[pos++] & 0xff;
	}

	private int readShort() {
		return readByte() | (readByte() << 8);
	}
}
