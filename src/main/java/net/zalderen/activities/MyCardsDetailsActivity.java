package net.zalderen.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Random;

import net.zalderen.escholot.R;
import net.zalderen.main.App;
import net.zalderen.util.DateTimeHelper;
import net.zalderen.util.Formatter;
import net.zalderen.util.ImageDownloader;
import net.zalderen.util.QRCodeParser;

public class MyCardsDetailsActivity extends SherlockActivity {
	
	public static final String TAG = "MyCardsDetailsActivity";

	private ViewFlipper flipper;
	/**
	 * The QR code from the intent, kept so onHonorButtonClick can pass it on.
	 */
	private String qr;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cards_details);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        flipper = (ViewFlipper) findViewById(R.id.myCardsViewFlipper);
        
        // Get QR code.
        Intent caller = getIntent();
        Uri uri = caller.getData();
        String intentQR = uri.getAuthority();
        assert(QRCodeParser.isValidQRMyCard(intentQR));
        qr = intentQR;
        Log.d(TAG, String.format("Intent: URI=%s, qr=%s", uri.toString(), qr));
               
        // Get details from database and set them to the layout.
        Cursor cursor =  ((App) getApplication()).getMyCardsData().getDetails(qr);
        // Every column read below needs a row, so the query must return at least one row for this
        // QR code.
        cursor.moveToFirst();
        
        Log.d(TAG, "Getting data from database ...");
        String campaign = cursor.getString(cursor.getColumnIndex("campaign"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        // This local shadows the field: the field keeps the intent's value, and this database
        // value is used to derive the master QR code.
        String qr = cursor.getString(cursor.getColumnIndex("qr"));
        int current = cursor.getInt(cursor.getColumnIndex("current"));
        int stamps = cursor.getInt(cursor.getColumnIndex("stamps"));
        // For example, current 7 and stamps 10 give "7/10", formatted with the app's fixed locale.
        String stampsCollected = String.format(App.LOCALE_DEFAULT, "%d/%d", current, stamps);
        Log.d(TAG, "Setting stamps count: " + stampsCollected);
        double extraCosts = cursor.getDouble(cursor.getColumnIndex("costs"));
        String operator = cursor.getString(cursor.getColumnIndex("operator"));
        // Only the stored value 1 counts as honored; any other value is read as not honored.
        boolean honored = (1 == cursor.getInt(cursor.getColumnIndex("honored")));
        String honoredOn = cursor.getString(cursor.getColumnIndex("honored_on"));
        // All values have been copied into locals, so the cursor can be closed before the views
        // are filled.
        cursor.close();
        
        // Formatted strings.
        String extraCostsFormatted = Formatter.formatExtraCosts(extraCosts, getString(R.string.text_extra_costs));
        
        // MasterQR needed for the card image.
        String masterQR = QRCodeParser.getMasterQR(qr);
        
        // Set data in layout.
        
        actionBar.setTitle(campaign);
        
        TextView title = (TextView) findViewById(R.id.myCardsCampaignTitle);
        title.setText(campaign);
        
        TextView text = (TextView) findViewById(R.id.myCardsCampaignDescription);
        text.setText(description);
        
        TextView collected = (TextView) findViewById(R.id.myCardsStampsCollected);
        collected.setText(stampsCollected);
        
        TextView operatorText = (TextView) findViewById(R.id.myCardsOperator);
        operatorText.setText(operator);
        
        // For example, 10/10 not honored shows the button, 7/10 hides it, and 10/10 honored hides
        // it.
        if(!(current == stamps) || honored) {
        	// Hide honor button if not completed or already honored.
        	findViewById(R.id.myCardsButtonHonor).setVisibility(View.GONE);
        }
        
        if(honored) {
        	// The text variable is reused for another view.
        	text = (TextView) findViewById(R.id.myCardsTextHonored);
        	String formattedDate = DateTimeHelper.api2GermanDateTime(honoredOn);
        	String msg = String.format(getString(R.string.honored_on),
        			                       formattedDate);
        	text.setText(msg);
        }
        else {
        	// Hide text if not yet honored.
        	findViewById(R.id.myCardsTextHonored).setVisibility(View.GONE);
        }
        
        text = (TextView) findViewById(R.id.myCardsExtraCosts);
        text.setText(extraCostsFormatted);
        
        // A complete card stays on the flipper's first page, index 0, and an incomplete one opens
        // on page 1.
        if(current != stamps) {
        	// Card not completed yet, switch to the second page.
        	flipper.setDisplayedChild(1);
        }
        
        /*
         * Set card image and stamps.
         */
      
        // Get card image.              
        ImageDownloader idl = ((App) getApplication()).getImageDownloader();    
        // The image address is built from the master QR code, not from the card's own QR code.
        String url = String.format("http://static.stampcards.example/img/card/%s.jpg", masterQR);
        idl.download(url, (ImageView) findViewById(R.id.myCardsCardsImage));      
        
        // Set stamps.
        markStamps(current, stamps);
        
	}
	
	
	/**
	 * Draws the stamp bitmap into spots 1 to current, and hides every spot above stamps. A current
	 * outside 1 to 16 matches no case, so no stamp is drawn. The stamp image depends on the app
	 * variant.
	 */
	private void markStamps(int current, int stamps)
	{	
		/*
		 * Mark stamps in bitmap.
		 */	
		Bitmap stamp;
		// 2 picks the escholot stamp. Any other value picks the zalderen stamp.
		if(((App) getApplication()).getApp() == 2) {
			stamp = BitmapFactory.decodeResource(getResources(), R.drawable.escholot_stamp);
		}
		else {
			stamp = BitmapFactory.decodeResource(getResources(), R.drawable.zalderen_stamp);
		}
		
		// Spots 5 to 16 get random angles. Spots 1 to 4 use fixed angles of 0, 5, 10 and 15
		// degrees.
		Random rng = new Random();
	    int imageWidth = stamp.getWidth();
	    int imageHeight = stamp.getHeight();
	    
	    // One matrix is reused for all spots. Each setRotate resets it to a pure rotation before
	    // postScale, so the scaling does not build up from spot to spot.
	    final Matrix matrix = new Matrix();
	    float angle = 0;
	    float densityFactor = getApplicationContext().getResources().getDisplayMetrics().density;
	    float dipPerCm = 60f;
	    		
	    // Scale image so that the rotated stamp fits its spot.
	    float scalingFactorPerCm = (float) (dipPerCm / Math.sqrt(2));
	    float scalingFactorLargest = scalingFactorPerCm / 142f; // 142 is the pixel width/height after rotation.
	    // Worked example: 60/√2 is about 42.43, and 42.43/142 is about 0.299, so on a screen with
	    // density 2.0 the factor is about 0.598. Dividing by √2 leaves room for a square growing
	    // by that factor when rotated by 45 degrees.
	    float scalingFactor = scalingFactorLargest * densityFactor;
	    
	    Log.d(TAG, "Density factor: " + densityFactor + ", scalingFactorAt160dip: " + scalingFactorLargest);
	    
	    /*
	     * Mark set stamps.
	     */
	    switch(current)
	    {
	    // Cases fall through, so entering at current draws that spot and every lower one. For
	    // example, current 3 draws spots 3, 2 and 1.
	    case 16:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        // Builds a new filtered bitmap, rotated and then scaled. Its size follows the rotated
	        // bounding box, so it changes with the angle.
	        Bitmap rotated_16 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot16)).setImageBitmap(rotated_16);
	        
	    case 15:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_15 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot15)).setImageBitmap(rotated_15);
	        
	    case 14:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_14 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot14)).setImageBitmap(rotated_14);
	
	    case 13:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_13 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot13)).setImageBitmap(rotated_13);
	
	    case 12:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_12 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot12)).setImageBitmap(rotated_12);
	
	    case 11:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_11 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot11)).setImageBitmap(rotated_11);
	
	    case 10:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_10 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot10)).setImageBitmap(rotated_10);
	
	    case 9:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_9 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot09)).setImageBitmap(rotated_9);
	
	    case 8:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_8 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot08)).setImageBitmap(rotated_8);
	
	    case 7:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_7 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot07)).setImageBitmap(rotated_7);
	
	    case 6:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_6 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot06)).setImageBitmap(rotated_6);
	
	    case 5:
	        // Rotate
	        angle = rng.nextInt(360);
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_5 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot05)).setImageBitmap(rotated_5);
	
	    case 4:
	        // Rotate
	        angle = 15;
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_4 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot04)).setImageBitmap(rotated_4);
	
	    case 3:
	        // Rotate
	        angle = 10;
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_3 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot03)).setImageBitmap(rotated_3);
	
	    case 2:
	        // Rotate
	        angle = 5;
	        matrix.setRotate(angle);
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_2 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot02)).setImageBitmap(rotated_2);
	
	    case 1:
	        // Rotate
	        angle = 0;
	        matrix.setRotate(angle); // Angle 0.
	        matrix.postScale(scalingFactor, scalingFactor);                       
	        Bitmap rotated_1 = Bitmap.createBitmap(stamp, 0, 0, imageWidth, imageHeight, matrix, true);
	
	        // Set image to layout.
	        ((ImageView) findViewById(R.id.stampSpot01)).setImageBitmap(rotated_1);
	    }
	    
	    /*
	     * Unmark unset stamps. (Implemented via fall through switch.)
	     */
	    switch(stamps)
	    {
	    case 0:
	        // INVISIBLE keeps each hidden spot's space, so the visible spots stay in place.
	        findViewById(R.id.stampSpot01).setVisibility(View.INVISIBLE);
	    case 1:
	        findViewById(R.id.stampSpot02).setVisibility(View.INVISIBLE);
	    case 2:
	        findViewById(R.id.stampSpot03).setVisibility(View.INVISIBLE);
	    case 3:
	        findViewById(R.id.stampSpot04).setVisibility(View.INVISIBLE);
	    case 4:
	        findViewById(R.id.stampSpot05).setVisibility(View.INVISIBLE);
	    case 5:
	        findViewById(R.id.stampSpot06).setVisibility(View.INVISIBLE);
	    case 6:
	        findViewById(R.id.stampSpot07).setVisibility(View.INVISIBLE);
	    case 7:
	        findViewById(R.id.stampSpot08).setVisibility(View.INVISIBLE);
	    case 8:
	        findViewById(R.id.stampSpot09).setVisibility(View.INVISIBLE);
	    case 9:
	        findViewById(R.id.stampSpot10).setVisibility(View.INVISIBLE);
	    case 10:
	        findViewById(R.id.stampSpot11).setVisibility(View.INVISIBLE);
	    case 11:
	        findViewById(R.id.stampSpot12).setVisibility(View.INVISIBLE);
	    case 12:
	        findViewById(R.id.stampSpot13).setVisibility(View.INVISIBLE);
	    case 13:
	        findViewById(R.id.stampSpot14).setVisibility(View.INVISIBLE);
	    case 14:
	        findViewById(R.id.stampSpot15).setVisibility(View.INVISIBLE);
	    case 15:
	        findViewById(R.id.stampSpot16).setVisibility(View.INVISIBLE);
	    }
	}
	
	
	public void onHonorButtonClick(View v) {
		Intent intent = new Intent(this, HonorActivity.class);
		// Uses the field qr, which holds the intent's QR code, not the value read from the
		// database.
		intent.setData(Uri.parse("honor://" + qr));
		startActivity(intent);
	}
	
	
	public void turnLeft(View v) {
		// ViewFlipper moves one page back or forward and wraps around at either end.
		flipper.showPrevious();
	}
	
	
	public void turnRight(View v) {
		flipper.showNext();
	}
    
    
    /*****************************************************************************************
     ** ActionBar.
    *****************************************************************************************/
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {	
    	
    	// Returns true without adding any item, so the action bar menu stays empty.
    	return true;
    }
    
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	return true;
    }
}
