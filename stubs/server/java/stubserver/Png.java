package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Writes the small RGB PNG images the server hands out (resources, branding logo), so no binary is stored. */
final class Png {

    private Png() {
    }

    /** A filled image with a four-pixel border and a diagonal cross in the accent colour. */
    static byte[] render(State.ImageSpec spec) {
        int[] fill = rgb(spec.color);
        int[] accent = rgb(spec.accent);
        int w = spec.width;
        int h = spec.height;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    deflate.write(0); // filter: none
                    for (int x = 0; x < w; x++) {
                        boolean border = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                        boolean diagonal = Math.abs(x * h - y * w) < w + h || Math.abs((w - 1 - x) * h - y * w) < w + h;
                        int[] c = border || diagonal ? accent : fill;
                        deflate.write(c[0]);
                        deflate.write(c[1]);
                        deflate.write(c[2]);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(w);
            headerData.writeInt(h);
            headerData.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    private static int[] rgb(String hex) {
        int value = Integer.parseInt(hex.substring(1), 16);
        return new int[]{(value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff};
    }
}
