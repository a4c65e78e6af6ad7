/*
 * Starts the about screen under Robolectric and checks that its header text equals the about_title
 * string resource.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void opensWithItsTitle() {
		// setup() runs create, start and resume, so the layout is in place before findViewById.
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.textTitle);
		assertEquals(activity.getString(R.string.about_title), title.getText().toString());
	}
}
