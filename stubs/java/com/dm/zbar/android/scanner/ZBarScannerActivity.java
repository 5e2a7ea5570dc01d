// Stand-in for the ZBar camera scanner: the code is typed in, and the QR or Barcode button returns it
// as the camera would, with result 3 for a QR code or 4 for a barcode and the text in SCAN_RESULT.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ZBarScannerActivity extends Activity {

	private static final int RESULT_QRCODE = 3;
	private static final int RESULT_BARCODE = 4;

	private EditText code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		code = new EditText(this);
		code.setHint("Code");
		layout.addView(code);
		layout.addView(button("QR", RESULT_QRCODE));
		layout.addView(button("Barcode", RESULT_BARCODE));
		setContentView(layout);
	}

	private Button button(String text, final int resultCode) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("SCAN_RESULT", code.getText().toString());
				setResult(resultCode, data);
				finish();
			}
		});
		return button;
	}
}
