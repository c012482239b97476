package top.obderel.juphoon_flutter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    public static Bitmap decodeYUV420(int width, int height, byte[] yuv420sp) {
        // The NV21 buffer is sized from the frame: width*height*3/2 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int ySize = width * height;
        // Input is planar Y, then U, then V, each chroma plane a quarter of Y; 640x480 gives
        // 307200 and 76800.
        int uSize = ySize / 4;
        int vSize = ySize / 4;
        System.arraycopy(yuv420sp, 0, yuv, 0, ySize);

        // Interleave the planar U and V data into NV21 order (V first, then U)
        for (int i = 0; i < vSize; i++) {
            int j = i * 2 + ySize;
            yuv[j] = yuv420sp[ySize + uSize + i];
            yuv[j + 1] = yuv420sp[ySize + i];
        }

        YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, buffer);
        return BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.toByteArray().length);
    }
}
