/*
 * Stand-in for bga-qrcode's ZBarView (the zbar part is not served): a QRCodeView that decodes QR
 * codes in the preview frames with zxing's core instead of ZBar. Written from
 * QRCodeCaptureActivity's calls; not the library's code.
 */
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZBarView extends QRCodeView {
    private final QRCodeReader reader = new QRCodeReader();

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the luminance (Y) plane at the front of the NV21 frame.
     */
    @Override protected String processData(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
