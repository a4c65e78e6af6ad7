/*
 * Gives the app typed access to the local SQLite database behind DatabaseHelper: shopping cart
 * rows, the province, city and area lookups, info topics with their pages, and daily_show entries.
 * Construction makes sure the prebuilt database file is in place before any query runs. Most
 * methods open the database through the shared mDbHelper, run one statement, map the cursor rows
 * into model objects by column position, then close the cursor and the database. The province,
 * city and area lookups return parallel arrays, where index i of the ids matches index i of the
 * names.
 */
package com.cydaren.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cydaren.model.DailyShow;
import com.cydaren.model.InfoPage;
import com.cydaren.model.InfoTopic;
import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShopcartGoodsList;

import java.util.ArrayList;

public class XjContentProvider {
	private static final String TAG = "CYDAREN_XjContentProvider";
	private static final String DAILY_INS = 
			"INSERT INTO daily_show(_id,title,content,link,publishDate) VALUES(?,?,?,?,?)";
	private static final String DAILY_DELETE = 
			"DELETE FROM daily_show WHERE 1";
	
	DatabaseHelper mDbHelper;
	
	/**
	 * createDataBase runs here, so the prebuilt file is copied, or recopied after a version bump,
	 * before the first query.
	 */
	public XjContentProvider(Context context) {
		mDbHelper = new DatabaseHelper(context);
		mDbHelper.createDataBase();
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	public int getShopcartGoodsCount() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// SUM adds the count column over every cart row, so rows holding 2 and 3 report 5; on an
		// empty table SQL's SUM yields NULL.
		String sql = "SELECT SUM(count) FROM shopcart";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		
		return count;
	}
	
	public ShopcartGoodsList getShopcartGoods() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "SELECT _id,comid,name,spic,size,count,marketPrice,xjPrice FROM shopcart";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		
		ArrayList<ShopcartGoods> skus = new ArrayList<ShopcartGoods>();
		// On an empty result isAfterLast is already true after moveToFirst, so the loop is skipped
		// and an empty list is returned.
		while(!c.isAfterLast()) {
			ShopcartGoods g = new ShopcartGoods();
			g.setDbId(c.getLong(0));
			g.setComid(c.getLong(1));
			g.setName(c.getString(2));
			g.setPic(c.getString(3));
			g.setSize(c.getString(4));
			g.setCount(c.getInt(5));
			g.setMarketPrice(c.getFloat(6));
			g.setXjPrice(c.getFloat(7));
			skus.add(g);
			c.moveToNext();
		}
		c.close();
		db.close();
		
		return new ShopcartGoodsList(skus);
	}
	
	public void cleanShopcartGoods(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "DELETE FROM shopcart";
		db.execSQL(sql);		
	}
	
	/**
	 * A cart row is keyed by comid plus size. A matching row has its count raised, so an existing
	 * count of 2 plus g's count of 3 becomes 5. With no match, a new row is inserted with every
	 * field of g.
	 */
	public void addShopcartGoods(ShopcartGoods g) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "SELECT _id FROM shopcart WHERE comid=? AND size=?";
		String[] params = {Long.toString(g.getComid()), g.getSize()};
		Cursor c = db.rawQuery(sql, params);
		
		//there is goods in shopcart
		if(c.getCount() > 0) {
			c.moveToFirst();
			// Only the first matching row's _id is used, so only that row's count is raised.
			long dbid = c.getLong(0);
			c.close();
			sql = String.format("UPDATE shopcart SET count=count+%d WHERE _id=%s", 
					g.getCount(), Long.valueOf(dbid));
			db.execSQL(sql);
		} else {
			c.close();
			ContentValues cv = new ContentValues();
			cv.put("comid", g.getComid());
			cv.put("size", g.getSize());
			cv.put("name", g.getName());
			cv.put("spic", g.getPic());
			cv.put("count", g.getCount());
			cv.put("marketPrice", g.getMarketPrice());
			cv.put("xjPrice", g.getXjPrice());
			db.insert("shopcart", null, cv);
		}
		
		db.close();
	}
	
	public void deleteShopcartGoods(long dbid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete("shopcart", "_id=?", new String[] {Long.toString(dbid)});
		db.close();		
	}	
	
	/**
	 * Both arrays are sized from getCount, and the loop fills them in _id order through the same
	 * index i.
	 */
	public Pair<Long[], String[]> getSheng() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "SELECT _id,province FROM province ORDER BY _id ASC";
		Cursor c = db.rawQuery(sql, null);
		int size = c.getCount();
		Long[] ids = new Long[size];
		String[] names = new String[size];
		int i = 0;
		c.moveToFirst();
		while(!c.isAfterLast()) {
			ids[i] = c.getLong(0);
			names[i] = c.getString(1);
			c.moveToNext();
			i++;
		}
		c.close();
		db.close();
		return new Pair<Long[], String[]>(ids, names);
	}
	
	public Pair<Long[], String[]> getShi(Long shengId) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		//stupid map design
		String sql = "SELECT _id,city FROM city WHERE provinceId=? ORDER BY AreaCode ASC";
		Cursor c = db.rawQuery(sql, new String[] {shengId.toString()});
		int size = c.getCount();
		Long[] ids = new Long[size];
		String[] names = new String[size];
		int i = 0;
		c.moveToFirst();
		while(!c.isAfterLast()) {
			ids[i] = c.getLong(0);
			names[i] = c.getString(1);
			c.moveToNext();
			i++;
		}
		c.close();
		db.close();
		return new Pair<Long[], String[]>(ids, names);
	}
	
	public Pair<Long[], String[]> getDiQu(Long shiId){
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		String sql = "SELECT _id,area FROM area WHERE cityId=? ORDER BY _id ASC";
		Cursor c = db.rawQuery(sql, new String[] {shiId.toString()});
		int size = c.getCount();
		Long[] ids = new Long[size];
		String[] names = new String[size];
		int i = 0;
		c.moveToFirst();
		while(!c.isAfterLast()) {
			ids[i] = c.getLong(0);
			names[i] = c.getString(1);
			c.moveToNext();
			i++;
		}
		c.close();
		db.close();
		return new Pair<Long[], String[]>(ids, names);		
	}
	
	public ArrayList<InfoTopic> getInfoTopics() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = "SELECT _id,name,pic FROM info_topic ORDER BY _id ASC";
		Cursor c = db.rawQuery(sql, new String[] {});
		
		ArrayList<InfoTopic> topics = new ArrayList<InfoTopic>(c.getCount());
		c.moveToFirst();
		while(!c.isAfterLast()) {
			InfoTopic p = new InfoTopic();
			p.id = c.getLong(0);
			p.name = c.getString(1);
			p.pic = c.getString(2);
			topics.add(p);
			
			c.moveToNext();
		}
		c.close();
		db.close();
		
		return topics;
	}
	
	public ArrayList<InfoPage> getPages(long topicId) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// With no ORDER BY, pages come back in whatever order SQLite returns them.
		String sql = "SELECT _id,title,url FROM info_pages WHERE info_topic_id=?";
		Cursor c = db.rawQuery(sql, new String[] {Long.toString(topicId)});
		
		ArrayList<InfoPage> pages = new ArrayList<InfoPage>(c.getCount());
		c.moveToFirst();
		while(!c.isAfterLast()) {
			InfoPage p = new InfoPage();
			p.id = c.getLong(0);
			p.title = c.getString(1);
			p.url = c.getString(2);
			pages.add(p);
			
			c.moveToNext();
		}
		c.close();
		db.close();
		
		return pages;		
	}
	
	/**
	 * Existence is judged by the _id alone; any row with ds.id counts, whatever its other columns
	 * hold.
	 */
	public boolean isDailyExisted(DailyShow ds) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "SELECT _id FROM daily_show WHERE _id=?";
		Cursor c = db.rawQuery(sql, new String[]{Long.toString(ds.id)});
		int count = c.getCount();
		c.close();
		db.close();
		
		return (count > 0);
	}
	
	public void updateDailyShow(DailyShow ds) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Values are bound in DAILY_INS column order: _id, title, content, link, publishDate. The
		// id is passed as a string.
		db.execSQL(DAILY_INS, new String[]{Long.toString(ds.id),ds.title,ds.content,ds.link,ds.publishDate});
		db.close();
	}
	
	public DailyShow getLastestDailyShow() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The row with the highest _id is treated as the latest. When daily_show is empty, ds
		// stays null and null is returned.
		String sql = "SELECT _id,title,content,link,publishDate FROM daily_show ORDER BY _id DESC LIMIT 1";
		Cursor c = db.rawQuery(sql, new String[]{});
		DailyShow ds = null;
		if(c.getCount() > 0) {
			c.moveToFirst();
			ds = new DailyShow(c.getLong(0), c.getString(1), 
					c.getString(2), c.getString(3), c.getString(4));
		}
		
		c.close();
		db.close();
		return ds;
	}
}
