package com.zentetor.sns;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.tedinega.zentetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsTitleCopyrightAndPrivacyLink() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("About", about.getSupportActionBar().getTitle());
		TextView text = (TextView) about.findViewById(R.id.txtPrivacy);
		assertEquals("Copyright©examplecorp \nTerms & Privacy\nadmins@examplecorp.example", text.getText().toString());
		URLSpan link = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0];
		assertEquals("http://www.examplecorp.example/privacy.html", link.getURL());
	}
}
