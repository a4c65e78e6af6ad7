/*
 * Checks DailyShowDialog, which shows the latest DailyShow stored through XjContentProvider. A
 * goods: link opens GoodsDetailActivity with the number after the colon as goods_id and finishes
 * the dialog. A search: link opens a goods list that searches the text after the colon. Share
 * wraps an ACTION_SEND in a chooser. With nothing stored, the dialog shows its empty text and
 * hides share.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydaren.model.DailyShow;
import com.cydaren.model.SearchCondition;
import com.cydaren.provider.XjContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyShowDialogTest {

	/**
	 * The show is written before the dialog is built, because the dialog reads it during setup.
	 * Passing null skips the write, so in that test the provider holds no show.
	 */
	private DailyShowDialog open(String link) {
		if (link != null) {
			new XjContentProvider(RuntimeEnvironment.getApplication())
					.updateDailyShow(new DailyShow(5, "每日一报", "今天去跑步", link, "2026-01-01"));
		}
		return Robolectric.buildActivity(DailyShowDialog.class).setup().get();
	}

	@Test
	public void aGoodsLinkOpensTheGoodsAndShareGoesThroughAChooser() {
		DailyShowDialog dialog = open("goods:7");
		assertEquals("每日一报", dialog.getTitle().toString());
		dialog.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The text view is the clickable link, and following it also finishes the dialog.
		dialog.findViewById(R.id.textView1).performClick();
		Intent goods = shadowOf(dialog).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals(7L, goods.getLongExtra("goods_id", 0));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void aSearchLinkOpensTheGoodsList() {
		DailyShowDialog dialog = open("search:速干");
		dialog.findViewById(R.id.textView1).performClick();
		Intent list = shadowOf(dialog).getNextStartedActivity();
		assertEquals("速干", ((SearchCondition) list.getSerializableExtra("search_cond")).goodsName);
	}

	@Test
	public void withNoShowItSaysSoAndHidesShare() {
		DailyShowDialog dialog = open(null);
		assertEquals("暂无内容", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_share).getVisibility());
		dialog.findViewById(R.id.btn_close).performClick();
		assertTrue(dialog.isFinishing());
	}
}
