/*
 * Reads a property-list asset holding an array of card-set dictionaries and turns each entry that
 * has both image and name keys into a set object. parsePlist builds CardSetModel arrays and
 * records a text log of what it parsed, while the static getCardSetsFromFile builds a list of
 * CardSet. Both methods skip cards that lack image or name, use a card's image as its sound when
 * no sound key is given, and keep the alert texts and link only when all three keys are present.
 * An exception stops the loop but keeps the sets already collected.
 */
package com.vallavio.android.flashcards.datasource;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.io.InputStream;
import java.util.ArrayList;

public class PlistParser {
	
	private static final String IMAGE = "image";
	private static final String NAME = "name";
	private static final String SOUND = "sound";
	private static final String CARD = "card";
	private static final String ALERT = "Alert";
	private static final String TITLE_ALERT = "TitleAlert";
	private static final String LINK = "Link";
	/**
	 * Shared by all instances; each parsePlist call appends one entry joining that call's parse
	 * log and model log, and nothing here clears it.
	 */
	public static ArrayList<String> list = new ArrayList<String>();
	/**
	 * Keeps its previous value when parsing throws, because it is assigned only after the loop
	 * finishes.
	 */
	private String parseLog = "-1";
	private String modelsLog = "-1";
	
	public CardSetModel[] parsePlist(Context context, String fileName){
		CardSetModel[] categoriesArray = null;
		ArrayList<CardSetModel> categoriesList = new ArrayList<CardSetModel>();
		Log.i("Flash Cards", "Data parsing has been started");
		StringBuilder sb2 = new StringBuilder();
		try {
			
			NSArray array;
			try (InputStream in = FlashCardsApplication.getInstance().getAssets().open(fileName)) {
				// The root must be an array; any other root type throws a ClassCastException,
				// which the outer catch turns into a null result.
				array = (NSArray)PropertyListParser.parse(in);
			}
			sb2.append("Plist parse of "+fileName);
			for(int i = 0; i<array.count(); i++){
				NSDictionary dictionary = (NSDictionary)array.objectAtIndex(i);
				
				// Entries missing image or name are logged by their index and skipped, so log
				// indices can differ from positions in the result.
				if(dictionary.objectForKey(IMAGE)!=null && dictionary.objectForKey(NAME)!=null)
				{
					NSArray cards = (NSArray)dictionary.objectForKey(CARD);
					ArrayList<CardModel> cardsList = null;
					CardModel[] cardsArray = null;
					if (cards!=null){
						cardsList = new ArrayList<CardModel>();
						for(int j = 0; j<cards.count(); j++){
							NSDictionary dictCard = (NSDictionary)cards.objectAtIndex(j);
							if (dictCard.objectForKey(IMAGE)!=null && dictCard.objectForKey(NAME)!=null)
							{
								String image = dictCard.objectForKey(IMAGE).toString();
								String name = dictCard.objectForKey(NAME).toString();

								// A card without a sound key reuses its image name as its sound.
								String sound = image;
								if (dictCard.objectForKey(SOUND)!=null) {
									sound = dictCard.objectForKey(SOUND).toString();
								}
								cardsList.add(new CardModel(image, name, sound));
							}

						}
					}
					// cardsArray stays null when the set has no card key, but is empty when every
					// card in it was skipped.
					if (cardsList!=null) {
						cardsArray = cardsList.toArray(new CardModel[0]);
					}

					String image = dictionary.objectForKey(IMAGE).toString();
					String name = dictionary.objectForKey(NAME).toString();
					String titleAlert = null, alert = null, link = null; 
					// Title, alert text and link are kept all together or not at all; a non-null
					// link makes CardSetModel load the set's image from icons.
					if (dictionary.objectForKey(LINK)!=null && dictionary.objectForKey(TITLE_ALERT)!=null && dictionary.objectForKey(ALERT)!=null) {
						titleAlert = dictionary.objectForKey(TITLE_ALERT).toString();
						alert = dictionary.objectForKey(ALERT).toString();
						link = dictionary.objectForKey(LINK).toString();
					}
					if(cardsArray!=null)
						categoriesList.add(new CardSetModel(context, image, name, cardsArray, titleAlert, alert, link));
					else
						categoriesList.add(new CardSetModel(context, image,name, null, titleAlert, alert, link));

					sb2.append("\n"+i+". "+image);
				}
				else{
					sb2.append("\n"+i+". "+"Does not contains image and name attributes");
				}
			}
			parseLog = sb2.toString();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(new Exception("Error during parsing plist file", e));
			Log.e("Flash Cards", "Error during parsing plist file." , e);
		}
		// Logged even when the catch above has run.
		Log.i("Flash Cards", "Data parsing has been successfully finished");
		// When no set was collected the method returns null, not an empty array.
		if(categoriesList.size()>0) categoriesArray = categoriesList.toArray(new CardSetModel[categoriesList.size()]);
		
		StringBuilder sb = new StringBuilder();
		if(categoriesArray!=null){
			sb.append("\n" + "Card set models plist: "+fileName+" size: "+categoriesArray.length+"|" + categoriesList.size());
			for(int i = 0; i<categoriesArray.length; i++){
				CardSetModel model = categoriesArray[i];
				if(model!=null){
					sb.append("\n"+i+". "+model.getImage());
				}
				else{
					sb.append("\n"+i+". "+"NULL");
				}
			}
			modelsLog = sb.toString();
			list.add(parseLog+modelsLog);
		}
		else{
			// String concatenation appends this null as the text "null".
			modelsLog = null;
			list.add(parseLog+modelsLog);
		}
		return categoriesArray;
	}


	/**
	 * Unlike parsePlist, this returns an empty list rather than null when nothing parses, and it
	 * writes no log list.
	 */
	public static ArrayList<CardSet> getCardSetsFromFile(Context context, String fileName){
		
		ArrayList<CardSet> categoriesList = new ArrayList<CardSet>();
		
		try {
			
			NSArray array;
			try (InputStream in = FlashCardsApplication.getInstance().getAssets().open(fileName)) {
				array = (NSArray)PropertyListParser.parse(in);
			}

			for(int i = 0; i<array.count(); i++){
				NSDictionary dictionary = (NSDictionary)array.objectAtIndex(i);
				
				if(dictionary.objectForKey(IMAGE)!=null && dictionary.objectForKey(NAME)!=null)
				{
					NSArray cards = (NSArray)dictionary.objectForKey(CARD);
					ArrayList<Card> cardsList = null;
					if (cards!=null){
						cardsList = new ArrayList<Card>();
						for(int j = 0; j<cards.count(); j++){
							NSDictionary dictCard = (NSDictionary)cards.objectAtIndex(j);
							if (dictCard.objectForKey(IMAGE)!=null && dictCard.objectForKey(NAME)!=null)
							{
								String image = dictCard.objectForKey(IMAGE).toString();
								String name = dictCard.objectForKey(NAME).toString();

								String sound = image; 
								if (dictCard.objectForKey(SOUND)!=null) {
									sound = dictCard.objectForKey(SOUND).toString();
								}
								// cardsList stays null for a set without a card key, so CardSet
								// receives null rather than an empty list.
								cardsList.add(new Card(image, name, sound));
							}
						}
					}

					String image = dictionary.objectForKey(IMAGE).toString();
					String name = dictionary.objectForKey(NAME).toString();
					String titleAlert = null, alert = null, link = null; 
					if (dictionary.objectForKey(LINK)!=null && dictionary.objectForKey(TITLE_ALERT)!=null && dictionary.objectForKey(ALERT)!=null) {
						titleAlert = dictionary.objectForKey(TITLE_ALERT).toString();
						alert = dictionary.objectForKey(ALERT).toString();
						link = dictionary.objectForKey(LINK).toString();
				    }
					categoriesList.add(new CardSet(image, name, cardsList, titleAlert, alert, link));
					
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, and the sets gathered before it are still returned.
			e.printStackTrace();
			Log.e("Flash Cards", "Error during parsing plist file");
		}
		return categoriesList;
	}

}
