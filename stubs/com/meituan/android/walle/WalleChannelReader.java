// Stands in for Walle's reader of the channel written into the APK's signing block.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    /**
     * Reads {"channel": ...} from the id-value pair Walle adds to the APK Signing Block, which
     * sits right before the zip's central directory. Null when there is no APK or no such pair.
     */
    public static String getChannel(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            long length = apk.length();
            int tail = (int) Math.min(length, 0xffff + 22);
            ByteBuffer end = read(apk, length - tail, tail);
            // the end of central directory record: its signature, then the directory's offset at +16
            for (int i = tail - 22; i >= 0; i--) {
                if (end.getInt(i) == 0x06054b50) {
                    long cdOffset = end.getInt(i + 16) & 0xffffffffL;
                    ByteBuffer footer = read(apk, cdOffset - 24, 24);
                    if (footer.getLong(8) != 0x20676953204b5041L || footer.getLong(16) != 0x3234206b636f6c42L) {
                        return null; // no "APK Sig Block 42"
                    }
                    long size = footer.getLong(0);
                    ByteBuffer pairs = read(apk, cdOffset - size, (int) (size - 24));
                    while (pairs.remaining() >= 12) {
                        int pairLength = (int) pairs.getLong();
                        int id = pairs.getInt();
                        byte[] value = new byte[pairLength - 4];
                        pairs.get(value);
                        if (id == CHANNEL_BLOCK_ID) {
                            return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                        }
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            // no readable APK: no channel
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int count) throws IOException {
        byte[] bytes = new byte[count];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
