package com.lorrinor.bluguardcloud16.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Lights for all accounts share one table in a separate database file. dbselectedid links each
 * light to an account's _id.
 */
public class LightDatabaseHandler extends SQLiteOpenHelper {

    Context context;
    public static String DATABASENAME = "androidlightsqlite";         // database name
    public static String LIGHTTABLE = "lighttable";                 //table name in database
    private ArrayList<LightSpec> lightList =new ArrayList<LightSpec>();   //arraylist of lights

    public LightDatabaseHandler(Context context) {                         //constructor
        // The version is 33. Changing it makes SQLiteOpenHelper run onUpgrade.
        super(context, DATABASENAME, null, 33);                       //create database
        this.context=context;                                         //get app context
    }

    @Override
    public void onCreate(SQLiteDatabase db) {                          //create database table
        //execute sql command to create database table in database
        db.execSQL("CREATE TABLE if not exists lighttable(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "dblightid TEXT,dbselectedid TEXT,dblightname TEXT,dblightstatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  //upgrade database table when table scheme changes
        db.execSQL("DROP TABLE IF EXISTS " + LIGHTTABLE);                         //drop previous table if exists
        onCreate(db);                                                           //create new database table
    }

    public void addLight(LightSpec lightSpec) {        //insert light record into database
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();       //initialize contentValues for storage
        // lightId goes into dblightid, but rows are identified by _id. Update and remove match on
        // _id.
        contentValues.put("dblightid", lightSpec.lightId);   //get and set content values
        contentValues.put("dbselectedid", lightSpec.selectedId);
        contentValues.put("dblightname", lightSpec.lightName);
        contentValues.put("dblightstatus", lightSpec.lightStatus);
        db.insert("lighttable", null, contentValues);          //insert into database
        db.close();                                             //close database
    }

    /**
     * Matches on _id = lightId, so lightId must come from getLight. Overwrites the owning account,
     * name and status.
     */
    public void updateLight(LightSpec lightSpec) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();       //initialize contentValues for storage
        //get and set content values
        contentValues.put("dbselectedid", lightSpec.selectedId);
        contentValues.put("dblightname", lightSpec.lightName);
        contentValues.put("dblightstatus", lightSpec.lightStatus);
        db.update("lighttable", contentValues, "_id=" + lightSpec.lightId,null);        //update to database
        db.close();
    }


    /**
     * Changes the name only. The status and owning account are kept.
     */
    public void updateLightName(LightSpec lightSpec) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();       //initialize contentValues for storage
        //get and set content values
        contentValues.put("dblightname", lightSpec.lightName);
        db.update("lighttable", contentValues, "_id=" + lightSpec.lightId,null);        //update to database
        db.close();
    }

    /**
     * Removes the lights of every account. Errors are printed and swallowed.
     */
    public void emptyLight() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();                 //get writable database
            db.execSQL("delete from lighttable");                         //execute sql cmd
            db.close();                                                     //close database
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void removeLight(int lightId) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database
        db.delete("lighttable", "_id=" + lightId, null);//delete from database
        db.close();
    }

    /**
     * Returns all lights of all accounts. Callers filter by selectedId. The same list instance is
     * reused across calls.
     */
    public ArrayList<LightSpec> getLight() {
        lightList.clear();                       //light list clear
        SQLiteDatabase db = this.getWritableDatabase();            //get writable database
        String query = "select * from lighttable";    //sql query
        Cursor cursor = db.rawQuery( query, null );

        if(cursor.getCount()!= 0)                                          //if records are found
        {
            if (cursor.moveToFirst())                             //if there are records
            {
                do
                {
                    LightSpec lightSpec = new LightSpec();           //initialize light spec
                    //add each value into light spec
                    lightSpec.lightId = cursor.getInt( cursor.getColumnIndex("_id"));
                    // The TEXT column holds the numeric id, which SQLite converts for getInt.
                    lightSpec.selectedId = cursor.getInt( cursor.getColumnIndex("dbselectedid"));
                    lightSpec.lightName = cursor.getString( cursor.getColumnIndex("dblightname"));
                    lightSpec.lightStatus = cursor.getString( cursor.getColumnIndex("dblightstatus"));
                    //add light spec to arraylist
                    lightList.add(lightSpec);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();                                //close cursor
        db.close();                                     //close database
        return lightList;                                 //return arraylist
    }
}
