/*
 * Draws two green bars, left channel above right, each as long as that channel's level percentage,
 * read from the hosting activity on every draw while Options.showChannelsLevel is set.
 */
package com.velsaren.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RadioChannelsLevel extends View 
{
	Paint mPaint;	 
	float leftchannel;
	float rightchannel;
    
    public RadioChannelsLevel(Context context) 
    {
        super(context);
        init(context);
    }
    
    public RadioChannelsLevel(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }
     
    public RadioChannelsLevel(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init(context);
    } 
         
    void init(Context context)
    {
    	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mPaint.setColor(Color.GREEN); 
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {    	
        super.onDraw(canvas);     
        
        // The layout editor has no host activity, so drawing is skipped there.
        if(isInEditMode()==true) return;
        
        if(Options.showChannelsLevel==true)
        {
        	// Example: a level of 50 in a 300 px wide view gives a bar 150 px long.
        	float width1 = ((LibInterface)getContext()).getRadioLeftChannelLevel()*getWidth()/100f;
        	float width2 = ((LibInterface)getContext()).getRadioRightChannelLevel()*getWidth()/100f;     	
			
			// The left bar covers rows 0 to 10 and the right bar rows 15 to 25, leaving a 5 px
			// gap.
			canvas.drawRect(0,0,width1,10,mPaint);
			canvas.drawRect(0,15,width2,25,mPaint);
        } 
    } 
}
