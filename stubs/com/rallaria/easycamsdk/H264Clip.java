/*
 * Part of the EasyCamApi stand-in: an H.264 (Annex-B) file of a stand-in device, cut into the
 * access units that the device sends, with jcodec doing the H.264 work.
 */
package com.rallaria.easycamsdk;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class H264Clip {
    static final class Frame {
        final byte[] data;
        final boolean idr;
        final int width;
        final int height;

        Frame(byte[] data, boolean idr, int width, int height) {
            this.data = data;
            this.idr = idr;
            this.width = width;
            this.height = height;
        }
    }

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private H264Clip() {
    }

    /** The file's access units: each ends with its slice; width and height come from the SPS. */
    static List<Frame> read(File file) throws IOException {
        List<Frame> frames = new ArrayList<>();
        List<ByteBuffer> unit = new ArrayList<>();
        int width = 0;
        int height = 0;
        boolean idr = false;
        for (ByteBuffer nal : H264Utils.splitFrame(ByteBuffer.wrap(Files.readAllBytes(file.toPath())))) {
            int type = nal.get(nal.position()) & 0x1F;
            unit.add(nal);
            if (type == 7) {
                ByteBuffer payload = nal.duplicate();
                payload.get();
                SeqParameterSet sps = H264Utils.readSPS(payload);
                int mapUnit = sps.frameMbsOnlyFlag ? 1 : 2;
                width = (sps.picWidthInMbsMinus1 + 1) * 16;
                height = (sps.picHeightInMapUnitsMinus1 + 1) * 16 * mapUnit;
                if (sps.frameCroppingFlag) {
                    width -= 2 * (sps.frameCropLeftOffset + sps.frameCropRightOffset);
                    height -= 2 * mapUnit * (sps.frameCropTopOffset + sps.frameCropBottomOffset);
                }
            }
            idr |= type == 5;
            if (type == 1 || type == 5) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (ByteBuffer part : unit) {
                    data.write(START_CODE);
                    data.write(part.array(), part.arrayOffset() + part.position(), part.remaining());
                }
                frames.add(new Frame(data.toByteArray(), idr, width, height));
                unit.clear();
                idr = false;
            }
        }
        return frames;
    }

    /**
     * Turns a stream's pictures over as the device's flip and mirror settings say: each access unit
     * is decoded, its planes reversed, and encoded again as a picture of its own.
     */
    static final class Turner {
        private final H264Decoder mDecoder = new H264Decoder();
        private final H264Encoder mEncoder = H264Encoder.createH264Encoder();
        private byte[][] mBuffer;

        Frame turn(Frame frame, boolean flip, boolean mirror) {
            if (mBuffer == null) {
                mBuffer = Picture.create((frame.width + 15) & ~15, (frame.height + 15) & ~15, ColorSpace.YUV420J).getData();
            }
            Picture picture = mDecoder.decodeFrame(ByteBuffer.wrap(frame.data), mBuffer);
            if (picture == null || (!flip && !mirror)) {
                return frame;
            }
            Picture turned = Picture.create(frame.width, frame.height, picture.getColor());
            for (int plane = 0; plane < 3; plane++) {
                int w = turned.getPlaneWidth(plane);
                int h = turned.getPlaneHeight(plane);
                int stride = picture.getPlaneWidth(plane);
                byte[] from = picture.getPlaneData(plane);
                byte[] to = turned.getPlaneData(plane);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        to[y * w + x] = from[(flip ? h - 1 - y : y) * stride + (mirror ? w - 1 - x : x)];
                    }
                }
            }
            ByteBuffer out = mEncoder.encodeIDRFrame(turned, ByteBuffer.allocate(mEncoder.estimateBufferSize(turned)));
            byte[] data = new byte[out.remaining()];
            out.get(data);
            return new Frame(data, true, frame.width, frame.height);
        }
    }
}
