package com.rallaria.linkbell.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes for sharing a device, made with zxing.
 */
public class QRCodeCreater {
    /**
     * The text in black on a white bitmap, size pixels wide and a quarter as high.
     */
    public static Bitmap createBmpFromUid(String text, int size) {
        if (text == null || size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size / 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 8f);
        paint.setTextScaleX(Math.min(1f, size * 0.9f / paint.measureText(text)));
        canvas.drawText(text, size / 2f, size / 8f - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }

    /**
     * The content as a QR code of size x size pixels, with the logo, a fifth as wide, in its
     * middle; the highest error correction keeps it readable. Null when it cannot be made.
     */
    public static Bitmap createQRCodeWithLogo(String content, int size, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        if (logo != null) {
            float width = size / 5f;
            float height = width * logo.getHeight() / logo.getWidth();
            new Canvas(bitmap).drawBitmap(logo, null,
                    new RectF((size - width) / 2, (size - height) / 2, (size + width) / 2, (size + height) / 2), null);
        }
        return bitmap;
    }
}
