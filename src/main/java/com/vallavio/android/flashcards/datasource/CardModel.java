/*
 * Immutable holder for one card's image name, display name and sound name, set once by the
 * constructor.
 */
package com.vallavio.android.flashcards.datasource;

public class CardModel {
	
	private String mImage, mName, mSound;
	
	public CardModel(String image, String name, String sound) {
		mImage = image;
		mName = name;
		mSound = sound;
	}

	public String getImage() {
		return mImage;
	}

	public String getName() {
		return mName;
	}

	public String getSound() {
		return mSound;
	}
	
}
