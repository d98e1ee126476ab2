/*
 * Stand-in for the QR scanner's camera (this machine has none). What the camera sees is the
 * picture put in cameraView; the screen reads the QR code in it with ZXing and answers the scan
 * as the scanner does: RESULT_OK with the text in the extra "codedContent", or RESULT_CANCELED
 * when there is no picture or no code in it.
 */
package scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRScannerActivity extends Activity
{
	/** The picture in front of the camera. */
	public static Bitmap cameraView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String text = null;
		Bitmap view = cameraView;
		if(view != null)
		{
			int w = view.getWidth(), h = view.getHeight();
			int[] pixels = new int[w * h];
			view.getPixels(pixels, 0, w, 0, 0, w, h);
			try
			{
				text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
			}
			catch (Exception e)
			{
				// 画面里没有可识别的二维码
			}
		}
		if(text != null)
			setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
