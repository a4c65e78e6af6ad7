/*
 * Checks the home screen: the daily show that pops up once a day and the entry points that open
 * other screens. openHome waits for the banner gallery to fill before the test reads started
 * intents. The date of the last shown daily is kept in settings under "daily" in yyyy-MM-dd form,
 * and while it equals today the dialog is not started again.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;

import com.cydaren.model.SearchCondition;
import com.cydaren.provider.XjContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivityTest extends MallTestCase {

	private HomeActivity openHome(Intent home) {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery1);
		waitFor(() -> gallery.getAdapter().getCount() > 0);
		return activity;
	}

	@Test
	public void theDailyShowIsFetchedStoredAndShownOnceADay() throws Exception {
		Intent home = runSplash();
		HomeActivity first = openHome(home);
		// The first home screen of the day fetches the show, stores it in the provider, records
		// today's date and starts DailyShowDialog.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		assertEquals(DailyShowDialog.class.getName(), started(first).getComponent().getClassName());
		assertEquals("夏日清凉", new XjContentProvider(app).getLastestDailyShow().title);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), app.getSettings().getString("daily", null));

		HomeActivity second = openHome(home);
		// There is no event to wait for when nothing should start, so the test sleeps and then
		// drains the main looper before checking.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(second));

		// the next day the same show comes again; it is already stored, and it pops up again
		app.getSettings().edit().putString("daily", "2000-01-01").commit();
		HomeActivity nextDay = openHome(home);
		waitFor(() -> shadowOf(nextDay).peekNextStartedActivity() != null);
		assertEquals(DailyShowDialog.class.getName(), started(nextDay).getComponent().getClassName());
	}

	@Test
	public void searchTilesAndBannersOpenTheirScreens() {
		HomeActivity activity = openHome(runSplash());
		// Takes the daily show dialog's intent off the queue first, so that the clicks below read
		// only their own intents.
		started(activity);
		EditText input = (EditText) activity.findViewById(R.id.searchInput);
		input.setText("跑鞋");
		activity.findViewById(R.id.btn_search).performClick();
		Intent search = started(activity);
		assertEquals("跑鞋", ((SearchCondition) search.getSerializableExtra("search_cond")).goodsName);
		assertEquals(activity.getString(R.string.search_title), search.getStringExtra("search_title"));
		// Enter starts the same search again, and the null after it shows that exactly one more
		// activity was started.
		pressEnter(input);
		assertEquals(GoodsListActivity.class.getName(), started(activity).getComponent().getClassName());
		assertNull(started(activity));

		// The sale tiles start a goods list with a fixed catCode and gender, titled by the tile's
		// string resource. The health and brands tiles open their own screens.
		activity.findViewById(R.id.item_layout_sale_female).performClick();
		Intent female = started(activity);
		SearchCondition cond = (SearchCondition) female.getSerializableExtra("search_cond");
		assertEquals("001000000", cond.catCode);
		assertEquals(SearchCondition.GENDER_FEMALE, cond.gender);
		assertEquals(activity.getString(R.string.home_item_sale_female), female.getStringExtra("search_title"));
		activity.findViewById(R.id.item_layout_sale_fans).performClick();
		assertEquals("007000000", ((SearchCondition) started(activity).getSerializableExtra("search_cond")).catCode);
		activity.findViewById(R.id.item_layout_health).performClick();
		assertEquals(InfoActivity.class.getName(), started(activity).getComponent().getClassName());
		activity.findViewById(R.id.item_layout_brands).performClick();
		assertEquals(BrandsActivity.class.getName(), started(activity).getComponent().getClassName());

		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery1);
		// The id argument does not pick the screen: positions 0 and 1 both pass 0 yet open the
		// second-kill list and a web page. Position 2 opens topic 1 with its name.
		gallery.performItemClick(null, 0, 0);
		assertEquals(SecondKillListActivity.class.getName(), started(activity).getComponent().getClassName());
		gallery.performItemClick(null, 1, 0);
		Intent web = started(activity);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(ApiUrl.API_LIST.replace("/apilist", "/web/1.html"), web.getStringExtra("url"));
		gallery.performItemClick(null, 2, 1);
		Intent topic = started(activity);
		assertEquals(ZhuantiGoodsActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(1L, topic.getLongExtra("zhuanti_id", 0));
		assertEquals("夏季清凉特卖", topic.getStringExtra("zhuanti_name"));
	}
}
