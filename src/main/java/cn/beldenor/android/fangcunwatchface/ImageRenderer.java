package cn.beldenor.android.fangcunwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the text and QR code pages as JPEG files. All calls are static and may run on any thread.
 */
public class ImageRenderer {

    private static final int JPEG_QUALITY = 95;

    public static boolean renderTextImage(int width, int height, int bgColor, List<TextItem> texts, String filepath) {
        return drawTextImage(width, height, bgColor, texts, Collections.<ImageItem>emptyList(), filepath);
    }

    /**
     * Fills the canvas with bgColor, draws the images into their rectangles and then the text on
     * top, and writes the result as a JPEG to filepath. Returns false if the file could not be
     * written.
     */
    public static boolean drawTextImage(int width, int height, int bgColor, List<TextItem> texts, List<ImageItem> images, String filepath) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (ImageItem image : images) {
            if (image.bitmap != null) {
                canvas.drawBitmap(image.bitmap, null,
                        new Rect(image.left, image.top, image.left + image.width, image.top + image.height), imagePaint);
            }
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (TextItem text : texts) {
            textPaint.setTextSize(text.textSize);
            textPaint.setColor(text.color);
            textPaint.setTextAlign(text.align);
            canvas.drawText(text.text, text.x, text.y, textPaint);
        }

        boolean written = writeJpeg(bitmap, filepath);
        bitmap.recycle();
        return written;
    }

    /**
     * A black on white QR code of content, width by height pixels. A logo, when given, is drawn in
     * the middle fifth; the code then uses the highest error correction so it still reads.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, Bitmap logo) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (logo != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        }
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

        if (logo != null) {
            int logoWidth = matrixWidth / 5;
            int logoHeight = matrixHeight / 5;
            int left = (matrixWidth - logoWidth) / 2;
            int top = (matrixHeight - logoHeight) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bitmap;
    }

    public static boolean createQrCode(String content, int width, int height, Bitmap logo, String filepath) throws WriterException {
        Bitmap bitmap = createQRCodeBitmap(content, width, height, logo);
        boolean written = writeJpeg(bitmap, filepath);
        bitmap.recycle();
        return written;
    }

    private static boolean writeJpeg(Bitmap bitmap, String filepath) {
        try (FileOutputStream out = new FileOutputStream(filepath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e("FangcunWatchface", ".ImageRenderer, cannot write " + filepath, e);
            return false;
        }
    }
}
