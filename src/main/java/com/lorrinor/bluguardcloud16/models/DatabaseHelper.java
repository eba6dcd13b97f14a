/*
 * Stores alarm accounts in an SQLite table. When a new account is inserted, it also seeds sixteen
 * zone rows and sixteen light rows for it through ZoneDatabaseHandler and LightDatabaseHandler,
 * keyed by the new row's _id. Methods that touch the table open the writable database themselves
 * and close it when done. Lookups load the whole table through getAccount and scan it in memory.
 * The row _id is what the code treats as an account's accId for updates, lookups and removal.
 */
package com.lorrinor.bluguardcloud16.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    Context context;
    public static String DATABASENAME = "androidadvancesqlite";         // database name
    public static String ACCOUNTTABLE = "accounttable";                 //table name in database
    /**
     * Reused by every getAccount call, which clears and refills it, so a list returned earlier
     * changes on the next call.
     */
    private ArrayList<AccountSpec> accountList = new ArrayList<AccountSpec>();   //arraylist of accounts

    public DatabaseHelper(Context context) {                         //constructor
        // Version 33; raising it runs onUpgrade, which drops and recreates the table and so
        // discards the stored accounts.
        super(context, DATABASENAME, null, 33);                       //create database
        this.context = context;                                         //get app context
    }

    @Override
    public void onCreate(SQLiteDatabase db) {                          //create database table
        //execute sql command to create database table in database
        db.execSQL("CREATE TABLE if not exists accounttable(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "dbaccid TEXT,dbname TEXT,deviceid TEXT,dblocalip TEXT,dbport TEXT" +
                ",dbpw TEXT,dbtimeout TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  //upgrade database table when table scheme changes
        db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTTABLE);                         //drop previous table if exists
        onCreate(db);                                                           //create new database table
    }

    public void addAccount(AccountSpec accountSpec) {        //insert account record into database

        AccountSpec localAccount = null;

        // Only when isCloud() is true is an existing row looked up by deviceId; a match is updated
        // in place instead of duplicated.
        if(accountSpec.isCloud())
            localAccount = findAccount(accountSpec.deviceId);

        if(localAccount != null) {
            // The password is not copied, so updateAccount writes the stored pw back unchanged.
            localAccount.setName(accountSpec.getName());
            localAccount.setDeviceId(accountSpec.getDeviceId());
            localAccount.setLocalIp(accountSpec.getLocalIp());
            localAccount.setPort(accountSpec.getPort());
            localAccount.setTimeout(accountSpec.getTimeout());
            updateAccount(localAccount);
        }
        else {

            SQLiteDatabase db = this.getWritableDatabase();         //get writable database

            ContentValues contentValues = new ContentValues();       //initialize contentValues for storage
            // dbaccid stores the spec's accId as text; the row's own key is the auto-increment
            // _id, which getAccount later reads back into accId.
            contentValues.put("dbaccid", accountSpec.accId);   //get and set content values
            contentValues.put("dbname", accountSpec.name);
            contentValues.put("deviceid", accountSpec.deviceId);
            contentValues.put("dblocalip", accountSpec.localIp);
            contentValues.put("dbport", accountSpec.port);
            contentValues.put("dbpw", accountSpec.pw);
            contentValues.put("dbtimeout", accountSpec.timeout);
            db.insert("accounttable", null, contentValues);          //insert into database
            // Runs after the insert, so MAX(_id) is the id of the row just added, and it becomes
            // the selectedId of the seeded zones and lights.
            addDefaultData(getAutoIncrements());
            db.close();                                             //close database
            Log.d("AccountDatabaseHelper", "Inserted Account");
        }
    }

    /**
     * Writes 16 zones named Zone 1 to Zone 16 with status Close and 16 lights named Light 1 to
     * Light 16 with status Off, matching the two-by-eight zone slots and sixteen light slots of
     * AlarmStatus. The same two spec objects are changed and reused for each insert.
     */
    private void addDefaultData(int accId) {
        ZoneDatabaseHandler db = new ZoneDatabaseHandler(context);
        ZoneSpec zs = new ZoneSpec();
        LightDatabaseHandler ldb = new LightDatabaseHandler(context);
        LightSpec ls = new LightSpec();

        for (int i = 0; i < 16; i++) {
            zs.selectedId = accId;
            zs.zoneName = "Zone " + (i + 1);
            zs.zoneStatus = "Close";
            db.addZone(zs);
        }

        for (int i = 0; i < 16; i++) {
            ls.selectedId = accId;
            ls.lightName = "Light " + (i + 1);
            ls.lightStatus = "Off";
            ldb.addLight(ls);
        }
    }


    /**
     * Reads MAX(_id); an aggregate without GROUP BY yields exactly one row, so the loop body runs
     * once.
     */
    private int getAutoIncrements() {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database
        String query = "SELECT MAX(_id) FROM ACCOUNTTABLE"; //sql query
        Cursor cursor = db.rawQuery(query, null);
        int _id = 0;
        if (cursor.moveToFirst()) { //records exist in database
            do {
                //read the highest id
                _id = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();                                //close cursor
        db.close();
        return _id;
    }

    /**
     * Matches the row by the _id held in accId and rewrites name, deviceId, local IP, port,
     * password and timeout; dbaccid is left as it was.
     */
    public void updateAccount(AccountSpec accountSpec) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database

        ContentValues contentValues = new ContentValues();       //initialize contentValues for storage
        //get and set content values
        contentValues.put("dbname", accountSpec.name);
        contentValues.put("deviceid", accountSpec.deviceId);
        contentValues.put("dblocalip", accountSpec.localIp);
        contentValues.put("dbport", accountSpec.port);
        contentValues.put("dbpw", accountSpec.pw);
        contentValues.put("dbtimeout", accountSpec.timeout);
        //update to database
        db.update("accounttable", contentValues, "_id=" + accountSpec.accId, null);
        db.close();
        Log.d("AccountDatabaseHelper", "Updated Account");
    }

    /**
     * Returns the first account whose deviceId equals the argument, or null when none does; each
     * call reloads the whole table.
     */
    public AccountSpec findAccount(String deviceId) {
        for (AccountSpec account : getAccount()) {
            if (account.deviceId.equals(deviceId)) {
                Log.d("AccountDatabaseHelper", "Found Account");
                return account;
            }
        }
        return null;
    }

    /**
     * Same scan as findAccount, matching on the row _id.
     */
    public AccountSpec findAccountById(int accountId) {
        for (AccountSpec account : getAccount()) {
            if (account.getAccId() == accountId) {
                Log.d("AccountDatabaseHelper", "Found Account By ID");
                return account;
            }
        }
        return null;
    }

    /**
     * Deletes every account row but no zone or light rows; any exception is printed and swallowed.
     */
    public void emptyAccount() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();                 //get writable database
            db.execSQL("delete from accounttable");                         //execute sql cmd
            db.close();                                                     //close database
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the account row with this _id; its seeded zone and light rows stay.
     */
    public void removeAccount(int accountId) {
        SQLiteDatabase db = this.getWritableDatabase();         //get writable database
        db.delete("accounttable", "_id=" + accountId, null);//delete from database
        db.close();
    }

    public ArrayList<AccountSpec> getAccount() {
        accountList.clear();                       //account list clear
        SQLiteDatabase db = this.getWritableDatabase();            //get writable database
        String query = "select * from accounttable";    //sql query
        Cursor cursor = db.rawQuery(query, null);

        // Each row becomes a new AccountSpec; dbaccid is not read back, and accId holds _id.
        if (cursor.getCount() != 0) {                                          //if records are found
            if (cursor.moveToFirst()) {                             //if there are records
                do {

                    AccountSpec accountSpec = new AccountSpec();           //initialize account spec
                    //add each value into account spec
                    accountSpec.accId = cursor.getInt(cursor.getColumnIndex("_id"));
                    accountSpec.name = cursor.getString(cursor.getColumnIndex("dbname"));
                    accountSpec.deviceId = cursor.getString(cursor.getColumnIndex("deviceid"));
                    accountSpec.localIp = cursor.getString(cursor.getColumnIndex("dblocalip"));
                    accountSpec.port = cursor.getString(cursor.getColumnIndex("dbport"));
                    accountSpec.pw = cursor.getString(cursor.getColumnIndex("dbpw"));
                    accountSpec.timeout = cursor.getString(cursor.getColumnIndex("dbtimeout"));
                    //add account spec to arraylist
                    accountList.add(accountSpec);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();                                //close cursor
        db.close();                                     //close database
        return accountList;                                 //return arraylist
    }

    /**
     * Clears pw on the passed spec itself, then updateAccount writes NULL into dbpw along with the
     * spec's other fields.
     */
    public  void removePassword(AccountSpec accountSpec){
        accountSpec.setPw(null);
        updateAccount(accountSpec);
    }
}
