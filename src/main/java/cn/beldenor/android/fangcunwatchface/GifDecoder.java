package cn.beldenor.android.fangcunwatchface;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) held in memory. read() keeps every frame as colour indices, and
 * getNextFrame() composes the current frame over the ones before it. GifPlayer calls it from its
 * worker thread and from the main thread, so every public method is synchronized.
 */
public class GifDecoder {

    // A frame delay of 0 would make GifPlayer's worker loop without sleeping.
    private static final int MIN_FRAME_DELAY = 100;

    private static final int MAX_LZW_CODES = 4096;

    private int width;
    private int height;
    private List<Frame> frames = new ArrayList<Frame>();
    private int frameIndex = -1;

    // The composed screen and the index of the frame it shows, -1 for none yet
    private int[] screen;
    private int screenIndex = -1;
    // What the screen held before a frame with disposal 3 was drawn
    private int[] previousScreen;

    private static class Frame {
        int left;
        int top;
        int width;
        int height;
        int[] colorTable;
        byte[] pixels;
        int transparentIndex = -1;
        int disposal;
        int delay;
    }

    /**
     * Parses the whole GIF. Throws IOException when the data is not a GIF, is cut short or holds
     * no frame; the decoder then keeps what it held before.
     */
    public synchronized void read(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("No GIF data");
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<Frame> newFrames = new ArrayList<Frame>();
        int newWidth;
        int newHeight;
        try {
            byte[] signature = new byte[6];
            in.get(signature);
            String header = new String(signature, "US-ASCII");
            if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
                throw new IOException("Not a GIF: " + header);
            }
            // Logical screen descriptor
            newWidth = in.getShort() & 0xFFFF;
            newHeight = in.getShort() & 0xFFFF;
            int packed = in.get() & 0xFF;
            in.get(); // background colour index, unused: disposed areas become transparent
            in.get(); // pixel aspect ratio
            if (newWidth == 0 || newHeight == 0) {
                throw new IOException("GIF has no size");
            }
            int[] globalTable = null;
            if ((packed & 0x80) != 0) {
                globalTable = readColorTable(in, packed & 0x07);
            }

            // Graphic control values apply to the next image only
            int transparentIndex = -1;
            int disposal = 0;
            int delay = 0;
            boolean trailer = false;
            while (!trailer && in.hasRemaining()) {
                int block = in.get() & 0xFF;
                if (block == 0x21) {
                    int label = in.get() & 0xFF;
                    byte[] body = readSubBlocks(in);
                    // Graphic control extension; application, comment and plain text ones are skipped
                    if (label == 0xF9 && body.length >= 4) {
                        int flags = body[0] & 0xFF;
                        disposal = (flags >> 2) & 0x07;
                        delay = ((body[1] & 0xFF) | (body[2] & 0xFF) << 8) * 10;
                        transparentIndex = (flags & 0x01) != 0 ? body[3] & 0xFF : -1;
                    }
                } else if (block == 0x2C) {
                    Frame frame = new Frame();
                    frame.left = in.getShort() & 0xFFFF;
                    frame.top = in.getShort() & 0xFFFF;
                    frame.width = in.getShort() & 0xFFFF;
                    frame.height = in.getShort() & 0xFFFF;
                    int imagePacked = in.get() & 0xFF;
                    frame.colorTable = (imagePacked & 0x80) != 0 ? readColorTable(in, imagePacked & 0x07) : globalTable;
                    if (frame.colorTable == null) {
                        throw new IOException("GIF image has no colour table");
                    }
                    int minCodeSize = in.get() & 0xFF;
                    if (minCodeSize < 1 || minCodeSize > 11) {
                        throw new IOException("Bad LZW code size " + minCodeSize);
                    }
                    byte[] pixels = decodeLzw(minCodeSize, readSubBlocks(in), frame.width * frame.height);
                    frame.pixels = (imagePacked & 0x40) != 0 ? deinterlace(pixels, frame.width, frame.height) : pixels;
                    frame.transparentIndex = transparentIndex;
                    frame.disposal = disposal;
                    frame.delay = delay;
                    newFrames.add(frame);
                    transparentIndex = -1;
                    disposal = 0;
                    delay = 0;
                } else if (block == 0x3B) {
                    trailer = true;
                } else {
                    throw new IOException("Bad GIF block 0x" + Integer.toHexString(block));
                }
            }
        } catch (BufferUnderflowException e) {
            throw new EOFException("GIF data ends too early");
        }
        if (newFrames.isEmpty()) {
            throw new IOException("GIF has no frames");
        }
        this.width = newWidth;
        this.height = newHeight;
        this.frames = newFrames;
        this.frameIndex = -1;
        this.screen = new int[newWidth * newHeight];
        this.screenIndex = -1;
        this.previousScreen = null;
    }

    /**
     * Moves to the next frame, back to the first after the last. Returns false only when there are
     * no frames.
     */
    public synchronized boolean advance() {
        if (frames.isEmpty()) {
            return false;
        }
        frameIndex = (frameIndex + 1) % frames.size();
        return true;
    }

    /**
     * The current frame composed over the ones before it, as a new ARGB bitmap, or null before the
     * first advance().
     */
    public synchronized Bitmap getNextFrame() {
        if (frameIndex < 0) {
            return null;
        }
        composeTo(frameIndex);
        return Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * How long the current frame stays, in milliseconds, never less than MIN_FRAME_DELAY.
     */
    public synchronized int getNextDelay() {
        if (frameIndex < 0) {
            return MIN_FRAME_DELAY;
        }
        return Math.max(frames.get(frameIndex).delay, MIN_FRAME_DELAY);
    }

    public synchronized int getFrameCount() {
        return frames.size();
    }

    public synchronized int getCurrentFrameIndex() {
        return frameIndex;
    }

    /**
     * Accepts -1, so that the next advance() lands on frame 0, up to the last frame.
     */
    public synchronized boolean setFrameIndex(int index) {
        if (index < -1 || index >= frames.size()) {
            return false;
        }
        frameIndex = index;
        return true;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    /**
     * Brings the screen to frame target: forward from the frame it shows, or from a clear screen
     * when target lies behind it.
     */
    private void composeTo(int target) {
        if (target < screenIndex) {
            Arrays.fill(screen, 0);
            screenIndex = -1;
            previousScreen = null;
        }
        while (screenIndex < target) {
            if (screenIndex >= 0) {
                Frame shown = frames.get(screenIndex);
                if (shown.disposal == 2) {
                    fillRect(shown, 0);
                } else if (shown.disposal == 3 && previousScreen != null) {
                    System.arraycopy(previousScreen, 0, screen, 0, screen.length);
                }
            }
            Frame next = frames.get(screenIndex + 1);
            if (next.disposal == 3) {
                previousScreen = screen.clone();
            }
            drawFrame(next);
            screenIndex++;
        }
    }

    private void fillRect(Frame frame, int color) {
        int right = Math.min(frame.left + frame.width, width);
        int bottom = Math.min(frame.top + frame.height, height);
        for (int y = frame.top; y < bottom; y++) {
            for (int x = frame.left; x < right; x++) {
                screen[y * width + x] = color;
            }
        }
    }

    // Pixels that are transparent, or whose index lies outside the colour table, leave the screen
    // as it is.
    private void drawFrame(Frame frame) {
        int right = Math.min(frame.left + frame.width, width);
        int bottom = Math.min(frame.top + frame.height, height);
        for (int y = frame.top; y < bottom; y++) {
            for (int x = frame.left; x < right; x++) {
                int index = frame.pixels[(y - frame.top) * frame.width + (x - frame.left)] & 0xFF;
                if (index != frame.transparentIndex && index < frame.colorTable.length) {
                    screen[y * width + x] = frame.colorTable[index];
                }
            }
        }
    }

    private static int[] readColorTable(ByteBuffer in, int sizeBits) {
        int[] table = new int[1 << (sizeBits + 1)];
        for (int i = 0; i < table.length; i++) {
            int r = in.get() & 0xFF;
            int g = in.get() & 0xFF;
            int b = in.get() & 0xFF;
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    // Data sub-blocks: a length byte, that many bytes, until a length of 0.
    private static byte[] readSubBlocks(ByteBuffer in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        while ((length = in.get() & 0xFF) != 0) {
            byte[] block = new byte[length];
            in.get(block);
            out.write(block, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Variable-length LZW as GIF uses it: codes are packed from the low bit up, start at
     * minCodeSize + 1 bits and grow by one bit, up to 12, each time the table fills the current
     * size. Output stops at pixelCount; pixels missing from a short stream stay 0.
     */
    private static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) throws IOException {
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        // Each table entry is the entry before it plus one byte
        int[] prefix = new int[MAX_LZW_CODES];
        byte[] suffix = new byte[MAX_LZW_CODES];
        byte[] firstByte = new byte[MAX_LZW_CODES];
        int[] length = new int[MAX_LZW_CODES];
        for (int i = 0; i < clearCode; i++) {
            prefix[i] = -1;
            suffix[i] = (byte) i;
            firstByte[i] = (byte) i;
            length[i] = 1;
        }

        byte[] out = new byte[pixelCount];
        int outPos = 0;
        int codeSize = minCodeSize + 1;
        int nextCode = endCode + 1;
        int previous = -1;
        int bits = 0;
        int bitCount = 0;
        int dataPos = 0;
        while (outPos < pixelCount) {
            while (bitCount < codeSize && dataPos < data.length) {
                bits |= (data[dataPos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                nextCode = endCode + 1;
                previous = -1;
                continue;
            }
            if (code == endCode) {
                break;
            }
            if (previous == -1) {
                if (code >= clearCode) {
                    throw new IOException("Bad LZW code " + code);
                }
            } else {
                if (code > nextCode) {
                    throw new IOException("Bad LZW code " + code);
                }
                if (nextCode < MAX_LZW_CODES) {
                    // For code == nextCode the new entry is previous plus its own first byte
                    prefix[nextCode] = previous;
                    suffix[nextCode] = code == nextCode ? firstByte[previous] : firstByte[code];
                    firstByte[nextCode] = firstByte[previous];
                    length[nextCode] = length[previous] + 1;
                    nextCode++;
                    if (nextCode == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                }
            }
            // The entry's bytes are found last to first by following the prefixes
            int entry = code;
            for (int i = length[code] - 1; i >= 0; i--) {
                if (outPos + i < pixelCount) {
                    out[outPos + i] = suffix[entry];
                }
                entry = prefix[entry];
            }
            outPos += length[code];
            previous = code;
        }
        return out;
    }

    /**
     * Interlaced rows arrive as every 8th row from 0, every 8th from 4, every 4th from 2 and
     * every 2nd from 1.
     */
    private static byte[] deinterlace(byte[] pixels, int width, int height) {
        byte[] out = new byte[pixels.length];
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        int row = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int y = starts[pass]; y < height; y += steps[pass]) {
                System.arraycopy(pixels, row * width, out, y * width, width);
                row++;
            }
        }
        return out;
    }
}
