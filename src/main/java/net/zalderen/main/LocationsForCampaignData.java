/*
 * Stores rows that pair a location ID with a campaign QR string in the locations_for_campaign
 * table and reads those pairs back in both directions. Rows arrive either as full location JSON
 * through insert(JSONObject) or as a location ID plus a campaign record through insert(int,
 * JSONObject), and both replace on conflict. campaignsAtLocation turns the rows of one location ID
 * into an array of QR strings. queryLocations returns a cursor over one QR's locations sorted by
 * name. clearByCampaign and clearByLocation delete by those same two keys.
 */
package net.zalderen.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsForCampaignData
{
   // database table
   public static final String TABLE             = "locations_for_campaign";
   
   // table columns
   public static final String C_ID              = "_id";
   public static final String C_LID             = "lid";
   public static final String C_QR              = "qr";
   public static final String C_SORT            = "sort";
   public static final String C_LOCATION        = "location";
   public static final String C_LATITUDE        = "latitude";
   public static final String C_LONGITUDE       = "longitude";
   public static final String C_STREET          = "street";
   public static final String C_STREET_NUMBER   = "street_number";
   public static final String C_ZIPCODE         = "zipcode";
   public static final String C_CITY            = "city";
   public static final String C_COUNTRY         = "country";
   public static final String C_DISTANCE        = "distance";
   public static final String C_DESCRIPTION     = "description";
   public static final String C_CATID           = "catid";
   
   // JSON columns
   public static final String J_LID             = "lid";
   public static final String J_QR              = "qr";
   public static final String J_SORT            = "sort";
   public static final String J_LOCATION        = "location";
   public static final String J_LATITUDE        = "latitude";
   public static final String J_LONGITUDE       = "longitude";
   public static final String J_STREET          = "street";
   public static final String J_STREET_NUMBER   = "number";
   public static final String J_ZIPCODE         = "zipcode";
   public static final String J_CITY            = "city";
   public static final String J_COUNTRY         = "country";
   public static final String J_DISTANCE        = "distance";
   public static final String J_DESCRIPTION     = "description";
   public static final String J_CATID           = "catid";

   static final String TAG = "LocationForCampaignData";
   
   /**
    * Overwritten by each method that uses it, except insert(int, JSONObject), which uses a local.
    */
   SQLiteDatabase db = null;
   private DbHelper dbHelper;

   // constructor
   public LocationsForCampaignData(DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }
   
   /**
    * Every key below must be present and convertible, or the row is skipped. Here lid and sort
    * must read as integers.
    */
   public void insert(JSONObject location)
   {
      ContentValues values = new ContentValues();
      try
      {
         values.put(C_LID, location.getInt(J_LID));
         // An empty qr is stored as SQL NULL, which no qr = ? selection matches. A qr made only of
         // spaces is not empty at this check, so it is stored as the trimmed empty string.
         if(location.getString(J_QR).equals(""))
         {
            values.putNull(C_QR);
         }
         else
         {
            values.put(C_QR, location.getString(J_QR).trim());
         }
         values.put(C_LOCATION, location.getString(J_LOCATION).trim());
         // location coordinates are saved as fixed point integers to avoid rounding errors in sql statements
         values.put(C_LATITUDE, (int)(location.getDouble(J_LATITUDE) * 1E6));
         values.put(C_LONGITUDE, (int)(location.getDouble(J_LONGITUDE) * 1E6));
         values.put(C_STREET, location.getString(J_STREET).trim());
         values.put(C_STREET_NUMBER, location.getString(J_STREET_NUMBER).trim());
         values.put(C_ZIPCODE, location.getString(J_ZIPCODE).trim());
         values.put(C_CITY, location.getString(J_CITY).trim());
         values.put(C_COUNTRY, location.getString(J_COUNTRY).trim());
         values.put(C_DISTANCE, location.getDouble(J_DISTANCE));
         values.put(C_DESCRIPTION, location.getString(J_DESCRIPTION).trim());
         values.put(C_CATID, location.getString(J_CATID).trim());
         values.put(C_SORT, location.getInt(J_SORT));

      }
      catch (JSONException e)
      {
         // A failing key leaves the row out.
         e.printStackTrace();
         return;
      }

      Log.d(TAG, "Inserting data: " + values.toString());

      db = dbHelper.getWritableDatabase();

      // A row that breaks a uniqueness constraint replaces the old one; otherwise this is a plain
      // insert.
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }

   // insert additional campaign information that is known to app
   public void insert(int lid, JSONObject campaignRow)
   {
      ContentValues values = new ContentValues();
      
      try
      {
         // Only lid, qr and sort are set. If this replaces a conflicting row, the old row is
         // deleted whole, so its location fields are not carried over.
         values.put(C_LID, lid);
         // Unlike the other insert, qr is neither trimmed nor turned into NULL when empty.
         values.put(C_QR, campaignRow.getString(J_QR));
         values.put(C_SORT, campaignRow.getInt(J_SORT));
      }
      catch (JSONException e)
      {
         e.printStackTrace();
         return;
      }
      
      // This local shadows the db field, which stays as the previous call left it.
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }
   
   /**
    * Returns null rather than an empty array when no row has this lid. Otherwise it returns one qr
    * per row in cursor order, which can include null for rows stored with an empty qr.
    */
   public String[] campaignsAtLocation(int locationId)
   {
      db = dbHelper.getReadableDatabase();
      
      String[] columns = {
            C_QR
      };

      String selection = C_LID + " = ?";
      
      String[] args = {
            String.valueOf(locationId)
      };
      
      Cursor cursor = db.query(
            TABLE, 
            columns, 
            selection, 
            args, 
            null, 
            null, 
            null
            ); 
      
      String[] result = null;
      if(cursor.getCount() != 0)
      {
         result = new String[cursor.getCount()];
         for(int i=0; i<cursor.getCount(); i++)
         {
            // Positions run from 0 to getCount()-1, so each row is visited once.
            cursor.moveToPosition(i);
            result[i] = cursor.getString(cursor.getColumnIndex(C_QR));
         }
      }
      cursor.close();
      
      return result;
   }

   public Cursor query()
   {
      db = dbHelper.getReadableDatabase();
      
      return db.query
      (
            TABLE, 
            null, 
            null, 
            null, 
            null, 
            null, 
            null
      ); 
   }

   public Cursor queryLocations(String qr)
   {
      db = dbHelper.getReadableDatabase();
      
      String[] columns = {
            C_ID,
            
            C_LID,
            C_LOCATION,
            
            C_LATITUDE,
            C_LONGITUDE,
            
            C_STREET,
            C_STREET_NUMBER,
            C_ZIPCODE,
            C_CITY,

            C_DISTANCE
      };

      String selection = C_QR + " = ?";
      
      // String.valueOf turns a null qr into the text "null", which is then matched literally.
      String[] args = {
            String.valueOf(qr)
      };

      // NOCASE ignores ASCII case only, so "apple" sorts before "Banana".
      String order_by = C_LOCATION + " COLLATE NOCASE";
      
      return db.query(
            TABLE, 
            columns, 
            selection, 
            args, 
            null, 
            null, 
            order_by
            ); 
   }

   public void clearByCampaign(String qr)
   {
      db = dbHelper.getWritableDatabase();
      // Removes every row for the campaign, whatever the location.
      db.delete(TABLE, C_QR + " = ?", new String[] {qr});
   }
   
   public void clearByLocation(int lid)
   {
      db = dbHelper.getWritableDatabase();
      // Binds lid as decimal text and removes every campaign link of that location.
      db.delete(TABLE, C_LID + " = ?", new String[] {String.valueOf(lid)});
   }
}
