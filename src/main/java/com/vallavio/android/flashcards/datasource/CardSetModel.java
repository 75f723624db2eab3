/*
 * Holds one card set's names, alert texts, link and cards, plus a thumbnail bitmap read from the
 * app's expansion file. getImageDrawable decodes the thumbnail on its first call and caches it.
 * dispose recycles the cached bitmap and clears the field, so a later call decodes it again. The
 * context passed in must be the FlashCardsApplication, because decoding casts it to that type.
 */
package com.vallavio.android.flashcards.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallavio.android.flashcards.FlashCardsApplication;

import java.io.InputStream;

public class CardSetModel {
	
	private String mImage, mName, mTitleAlert, mAlert, mLink;

	private CardModel[] mCards;
	
	private boolean isCardSelected = false;
	private InputStream mInputStream;
	private Bitmap imageDrawable;
	private Context mContext;

	public CardSetModel(Context context, String image, String name, CardModel[] cards, String titleAlert, String alert, String link) {
		mImage = image;
		mName = name;
		mCards = cards;
		mTitleAlert = titleAlert;
		mAlert = alert;
		mLink = link;
		mContext = context;
	}
	
	public void setCardSelection(boolean value) {
		isCardSelected = value;
	}
	
	public boolean isCardSelected() {
		return isCardSelected;
	}

	public void dispose() {
		if (imageDrawable != null && !imageDrawable.isRecycled()) {
			imageDrawable.recycle();
			imageDrawable = null;
		}
	}
	
	public String getImage() {
		return mImage;
	}


	public String getName() {
		return mName;
	}

	public  CardModel[] getCards() {
		return mCards;
	}
	
	public String getmTitleAlert() {
		return mTitleAlert;
	}

	public String getmAlert() {
		return mAlert;
	}

	public String getmLink() {
		return mLink;
	}

	public Bitmap getImageDrawable() {
		if(imageDrawable == null) {
		    // Sets that carry a link read their image from the icons folder and the others from
		    // cardsets; a null decode leaves the cache empty, so the next call tries again.
		    imageDrawable = getBitmap((mLink!=null ? "icons/" : "cardsets/")+getImage());
		} 
		return imageDrawable;
	}
	

	private Bitmap getBitmap(String filePath) {
		FlashCardsApplication app = (FlashCardsApplication)mContext;
	    String mainFilename = app.getXapkName() + filePath;
		 InputStream is;
	    try {
			if (app.getExpansionFile() != null) {
	    			is = app.getExpansionFile().getInputStream(mainFilename);
    			} else {
    				return null;
    			}
			// The first pass decodes only the bounds, to learn the size without allocating pixels;
			// the stream is then closed and reopened for the real decode.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			is.close();
		// Side length whose square is the pixel area limit
		final int REQUIRED_SIZE=200;

		// Increase the scale until the scaled pixel area fits the limit
		int width_tmp=o.outWidth, height_tmp=o.outHeight;
		int scale=1;
		// Example: an 800x600 image is 480000 pixels; at scale 3 that is about 53333, above 40000,
		// and at scale 4 it is 30000, so the loop stops at 4.
		while(width_tmp*height_tmp*(1/Math.pow(scale,2))>REQUIRED_SIZE*REQUIRED_SIZE){
			scale++;
		}
		
		is = app.getExpansionFile().getInputStream(mainFilename);
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// RGB_565 stores two bytes per pixel and has no alpha.
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
		is.close();
		return bitmap;
	} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, including a failed open, prints its stack trace and yields null.
		return null;
		
	}
}
