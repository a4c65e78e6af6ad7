package com.cydaren.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydaren.mall.MyApp;
import com.cydaren.mall.R;
import com.cydaren.mall.util.CLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The schema and data come from the prebuilt file in R.raw.cydaren, which is copied into place.
 * onCreate and onUpgrade do nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "CYDAREN";
	private Context context;
	private static final String DB_PATH = "/data/data/com.cydaren.mall/databases/";
	private static final String DB_NAME = "cydaren.sqlite3";
	private static final int DATABASE_VERSION = 6;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name and version arguments are ignored, so this always opens DB_NAME at
		// DATABASE_VERSION.
		super(context, DB_NAME, factory, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int v1, int v2) {
		onCreate(db);
	}
    
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase(){
    	SharedPreferences settings = context.getSharedPreferences(MyApp.STORE_NAME, Context.MODE_PRIVATE);
		int dbversion = settings.getInt("DB_VERSION", 0);
		File dbFile = context.getDatabasePath(DB_NAME);
		// The copy is skipped only when the file exists and the stored DB_VERSION is at least
		// DATABASE_VERSION. Raising DATABASE_VERSION overwrites the whole file with the bundled
		// copy, so any rows written since are lost.
		if(dbFile.exists() && dbversion >= DATABASE_VERSION)
			return;
		else if(!dbFile.exists() || dbversion < DATABASE_VERSION) {
			//By calling this method and empty database will be created into the default system path
			SQLiteDatabase temp = this.getReadableDatabase();
			// Opening the database first creates the databases directory and file, so the
			// FileOutputStream in copyDataBase has a place to write. It is closed before the file
			// is overwritten.
			temp.close();
			 
        	try { 
        		CLog.v(TAG, "before copyDataBase ");        		
        		copyDataBase(); 
	    		// save a key-vlaue for database version checking
	    		SharedPreferences.Editor editor = settings.edit();
				// The version is stored only after a complete copy, so a failed copy is tried
				// again on the next call.
				editor.putInt("DB_VERSION", DATABASE_VERSION);
				editor.commit();
        	} catch (IOException e) { 
        		CLog.v(TAG, "create:" + e.getMessage());
        		// Any IOException is turned into an Error, which ends up in the caller, including
        		// the XjContentProvider constructor.
        		throw new Error("Error copying database"); 
        	}
		}        
    }
    
    /**
     * Copies your database from the bundled raw resource to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException{
    	
    	//Open your local db as the input stream
    	InputStream myInput = context.getResources().openRawResource(R.raw.cydaren);
    	 
    	//Path to the just created empty db, the file the helper opens
    	String outFileName = context.getDatabasePath(DB_NAME).getPath();

    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, so the loop stops there.
    	while ((length = myInput.read(buffer))>0) {
    		myOutput.write(buffer, 0, length);
    	}
    	
    	CLog.v(TAG, "overriding the db");
    	
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
}
