/*
 * Creates the app's SQLite schema, five tables, when the database is first opened, and has no
 * upgrade steps. SQLiteOpenHelper calls onCreate only when the file named by DB_NAME does not
 * exist yet, and it calls onUpgrade when the version stored in the file is below DB_VERSION. Table
 * and column names come from the data classes' constants. An existing database file keeps its
 * tables, so a changed constant takes effect only in newly created databases.
 */
package net.zalderen.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database of the data classes. Every table has an _id INTEGER PRIMARY KEY for
 * CursorAdapter and the unique key that the REPLACE inserts of its data class rely on.
 */
public class DbHelper extends SQLiteOpenHelper
{
   public static final String DB_NAME = "zalderen.db";
   /**
    * SQLiteOpenHelper compares this with the version stored in the database file to choose between
    * onCreate and onUpgrade.
    */
   public static final int DB_VERSION = 1;

   public DbHelper(Context context)
   {
      // The null cursor factory makes queries return the default SQLiteCursor.
      super(context, DB_NAME, null, DB_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db)
   {
      // The QR text is UNIQUE, so a REPLACE insert of a card whose QR is already stored deletes
      // the old row and writes a new one rather than adding a second row. Because that row gets a
      // new _id, the old _id no longer finds the card.
      db.execSQL("CREATE TABLE " + MyCardsData.TABLE + " (" +
            MyCardsData.C_ID + " INTEGER PRIMARY KEY, " +
            MyCardsData.C_QR + " TEXT UNIQUE, " +
            MyCardsData.C_CAPTION + " TEXT, " +
            MyCardsData.C_CAMPAIGN + " TEXT, " +
            MyCardsData.C_DESCRIPTION + " TEXT, " +
            MyCardsData.C_COSTS + " REAL, " +
            MyCardsData.C_VENDOR + " TEXT, " +
            MyCardsData.C_OPERATOR + " TEXT, " +
            MyCardsData.C_STAMPS + " INTEGER, " +
            MyCardsData.C_CURRENT + " INTEGER, " +
            MyCardsData.C_START_DATE + " TEXT, " +
            MyCardsData.C_END_DATE + " TEXT, " +
            MyCardsData.C_HONORED + " INTEGER, " +
            MyCardsData.C_HONORED_ON + " TEXT)");

      // Campaigns are also unique by QR, so a refresh that replaces them keeps one row per
      // campaign.
      db.execSQL("CREATE TABLE " + CampaignsData.TABLE + " (" +
            CampaignsData.C_ID + " INTEGER PRIMARY KEY, " +
            CampaignsData.C_QR + " TEXT UNIQUE, " +
            CampaignsData.C_CAPTION + " TEXT, " +
            CampaignsData.C_CAMPAIGN + " TEXT, " +
            CampaignsData.C_DESCRIPTION + " TEXT, " +
            CampaignsData.C_COSTS + " REAL, " +
            CampaignsData.C_VALUE + " REAL, " +
            CampaignsData.C_VENDOR + " TEXT, " +
            CampaignsData.C_OPERATOR + " TEXT, " +
            CampaignsData.C_STAMPS + " INTEGER, " +
            CampaignsData.C_START_DATE + " TEXT, " +
            CampaignsData.C_END_DATE + " TEXT, " +
            CampaignsData.C_TIMELEFT + " INTEGER, " +
            CampaignsData.C_DISTANCE + " REAL)");

      // Locations are unique by LID rather than by QR, so a REPLACE of the same LID overwrites its
      // row.
      db.execSQL("CREATE TABLE " + LocationsData.TABLE + " (" +
            LocationsData.C_ID + " INTEGER PRIMARY KEY, " +
            LocationsData.C_LID + " INTEGER UNIQUE, " +
            LocationsData.C_TITLE + " TEXT, " +
            LocationsData.C_LATITUDE + " INTEGER, " +
            LocationsData.C_LONGITUDE + " INTEGER, " +
            LocationsData.C_STREET + " TEXT, " +
            LocationsData.C_STREET_NUMBER + " TEXT, " +
            LocationsData.C_ZIPCODE + " TEXT, " +
            LocationsData.C_CITY + " TEXT, " +
            LocationsData.C_COUNTRY + " TEXT, " +
            LocationsData.C_PHONE + " TEXT, " +
            LocationsData.C_DISTANCE + " REAL, " +
            LocationsData.C_DESCRIPTION + " TEXT, " +
            LocationsData.C_CATID + " TEXT, " +
            LocationsData.C_CATIDS + " TEXT)");

      // The uniqueness is on the pair of LID and QR. One location appears at most once per
      // campaign, and the same location under another campaign's QR is a separate row.
      db.execSQL("CREATE TABLE " + LocationsForCampaignData.TABLE + " (" +
            LocationsForCampaignData.C_ID + " INTEGER PRIMARY KEY, " +
            LocationsForCampaignData.C_LID + " INTEGER, " +
            LocationsForCampaignData.C_QR + " TEXT, " +
            LocationsForCampaignData.C_SORT + " INTEGER, " +
            LocationsForCampaignData.C_LOCATION + " TEXT, " +
            LocationsForCampaignData.C_LATITUDE + " INTEGER, " +
            LocationsForCampaignData.C_LONGITUDE + " INTEGER, " +
            LocationsForCampaignData.C_STREET + " TEXT, " +
            LocationsForCampaignData.C_STREET_NUMBER + " TEXT, " +
            LocationsForCampaignData.C_ZIPCODE + " TEXT, " +
            LocationsForCampaignData.C_CITY + " TEXT, " +
            LocationsForCampaignData.C_COUNTRY + " TEXT, " +
            LocationsForCampaignData.C_DISTANCE + " REAL, " +
            LocationsForCampaignData.C_DESCRIPTION + " TEXT, " +
            LocationsForCampaignData.C_CATID + " TEXT, " +
            "UNIQUE (" + LocationsForCampaignData.C_LID + ", " + LocationsForCampaignData.C_QR + "))");

      // Categories are unique by CID. SELECTED holds the selection as an integer, since SQLite has
      // no boolean type.
      db.execSQL("CREATE TABLE " + CategoriesData.TABLE + " (" +
            CategoriesData.C_ID + " INTEGER PRIMARY KEY, " +
            CategoriesData.C_CID + " INTEGER UNIQUE, " +
            CategoriesData.C_TITLE + " TEXT, " +
            CategoriesData.C_SELECTED + " INTEGER)");
   }

   /**
    * With no steps here, raising DB_VERSION would leave an existing database's tables as they are.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // only version 1 exists so far
   }
}
