package com.renrero.powertools;

/**
 * One queued LED profile; mCurrentCount counts the rounds played.
 */
public class LEDModel {
	String mName;
	int mColor;
	int mDelay;			//index into predefined list of delays
	int mRepeat;		//index into predefined list
	int mCurrentCount;
	int mCurrentColor;
    String mCustomLed;

	public LEDModel() {
		mCurrentCount = 0;
		mCurrentColor = 0;
	}

    public void incrementLEDCount(int count) {
        mCurrentCount += count;
    }


}
