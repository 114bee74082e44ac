package com.rallaria.linkbell.sdk.decoder;

import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.nio.ByteBuffer;

/**
 * Software H.264 decoder, handing the decoding to jcodec. Access units (Annex-B) go in; the last
 * decoded picture comes out as 4 bytes a pixel (R, G, B, A in memory, as an ARGB_8888 bitmap takes
 * them).
 */
public class H264Decoder {
    public static final int COLOR_FORMAT_BGR32 = 2;

    private final org.jcodec.codecs.h264.H264Decoder mDecoder = new org.jcodec.codecs.h264.H264Decoder();
    private byte[][] mPictureBuffer;
    private Picture mPicture;
    private Picture mRgbPicture;
    private long mPts;

    /**
     * colorFormat: COLOR_FORMAT_BGR32, the only output format.
     */
    public H264Decoder(int colorFormat) {
        if (colorFormat != COLOR_FORMAT_BGR32) {
            throw new IllegalArgumentException("Unsupported color format " + colorFormat);
        }
    }

    /**
     * Decodes the access unit held in the first numBytes of the buffer. Returns 0 when a picture
     * was decoded, else -1.
     */
    public int consumeNalUnitsFromDirectBuffer(ByteBuffer buffer, int numBytes, long pts) {
        ByteBuffer data = ByteBuffer.allocate(numBytes);
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        source.limit(numBytes);
        data.put(source);
        data.flip();
        try {
            if (mPictureBuffer == null) {
                VideoCodecMeta meta = mDecoder.getCodecMeta(data.duplicate());
                if (meta == null) {
                    return -1;
                }
                Size size = meta.getSize();
                mPictureBuffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
                        ColorSpace.YUV420J).getData();
            }
            Picture picture = mDecoder.decodeFrame(data, mPictureBuffer);
            if (picture == null) {
                return -1;
            }
            mPicture = picture;
            mPts = pts;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int getWidth() {
        return mPicture == null ? 0 : mPicture.getCroppedWidth();
    }

    public int getHeight() {
        return mPicture == null ? 0 : mPicture.getCroppedHeight();
    }

    public int getOutputByteSize() {
        return getWidth() * getHeight() * 4;
    }

    /**
     * Writes the last decoded picture into the buffer and returns its pts, or -1 when there is none.
     */
    public long decodeFrameToDirectBuffer(ByteBuffer out) {
        if (mPicture == null) {
            return -1;
        }
        if (mRgbPicture == null || mRgbPicture.getWidth() != mPicture.getWidth()
                || mRgbPicture.getHeight() != mPicture.getHeight()) {
            mRgbPicture = Picture.create(mPicture.getWidth(), mPicture.getHeight(), ColorSpace.RGB);
        }
        Transform transform = ColorUtil.getTransform(mPicture.getColor(), ColorSpace.RGB);
        transform.transform(mPicture, mRgbPicture);

        // jcodec keeps samples as signed bytes, 128 below their value.
        byte[] rgb = mRgbPicture.getPlaneData(0);
        int stride = mRgbPicture.getWidth() * 3;
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                int i = y * stride + x * 3;
                out.put((byte) (rgb[i] + 128));
                out.put((byte) (rgb[i + 1] + 128));
                out.put((byte) (rgb[i + 2] + 128));
                out.put((byte) 0xFF);
            }
        }
        return mPts;
    }
}
