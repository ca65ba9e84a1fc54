package net.daum.mobilead.example;

import android.app.Activity;
import android.os.Bundle;

import net.daum.mobilead.MobileAdView;

/** The example: an Activity that shows a MobileAdView. */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new MobileAdView(this));
	}
}
