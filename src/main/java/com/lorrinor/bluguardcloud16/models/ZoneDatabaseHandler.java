package com.lorrinor.bluguardcloud16.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Zones for all accounts share one table in a separate database file. dbselectedid links each
 * zone to an account's _id.
 */
public class ZoneDatabaseHandler extends SQLiteOpenHelper {

    Context context;
    public static String DATABASENAME = "androidzonesqlite";         // database name
    public static String ZONETABLE = "zonetable";                 //table name in database
    private ArrayList<ZoneSpec> zoneList = new ArrayList<ZoneSpec>();   //arraylist of zones

    public ZoneDatabaseHandler(Context context) {                         //constructor
        super(context, DATABASENAME, null, 33);                       //create database
        this.context = context;                                         //get app context
    }

    @Override
    public void onCreate(SQLiteDatabase db) {                          //create database table
        db.execSQL("CREATE TABLE if not exists zonetable(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "dbzoneid TEXT,dbselectedid TEXT,dbzonename TEXT,dbzonestatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  //upgrade database table when table scheme changes
        db.execSQL("DROP TABLE IF EXISTS " + ZONETABLE);                         //drop previous table if exists
        onCreate(db);                                                           //create new database table
    }

    public void addZone(ZoneSpec zoneSpec) {        //insert zone record into database
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();
        contentValues.put("dbzoneid", zoneSpec.zoneId);
        contentValues.put("dbselectedid", zoneSpec.selectedId);
        contentValues.put("dbzonename", zoneSpec.zoneName);
        contentValues.put("dbzonestatus", zoneSpec.zoneStatus);
        db.insert(ZONETABLE, null, contentValues);          //insert into database
        db.close();                                             //close database
    }

    /**
     * Changes the name only, on the row whose _id is zoneId.
     */
    public void updateZoneName(ZoneSpec zoneSpec) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();
        contentValues.put("dbzonename", zoneSpec.zoneName);
        db.update(ZONETABLE, contentValues, "_id=?", new String[]{String.valueOf(zoneSpec.zoneId)});
        db.close();
    }

    /**
     * Returns all zones of all accounts in insertion order. Callers filter by selectedId. The same
     * list instance is reused across calls.
     */
    public ArrayList<ZoneSpec> getZone() {
        zoneList.clear();
        SQLiteDatabase db = this.getWritableDatabase();            //get writable database
        Cursor cursor = db.rawQuery("select * from zonetable order by _id", null);

        while (cursor.moveToNext()) {
            ZoneSpec zoneSpec = new ZoneSpec();
            zoneSpec.zoneId = cursor.getInt(cursor.getColumnIndex("_id"));
            zoneSpec.selectedId = cursor.getInt(cursor.getColumnIndex("dbselectedid"));
            zoneSpec.zoneName = cursor.getString(cursor.getColumnIndex("dbzonename"));
            zoneSpec.zoneStatus = cursor.getString(cursor.getColumnIndex("dbzonestatus"));
            zoneList.add(zoneSpec);
        }
        cursor.close();                                //close cursor
        db.close();                                     //close database
        return zoneList;                                 //return arraylist
    }
}
