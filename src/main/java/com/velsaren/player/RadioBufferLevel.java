/*
 * Draws a green bar across the top of the view whose length is the player's buffer fill
 * percentage, read from the hosting activity on every draw while Options.showBufferLevel is set.
 */
package com.velsaren.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RadioBufferLevel  extends View 
{
	Paint mPaint; 
	float leftchannel;
	float rightchannel;
	
    public RadioBufferLevel(Context context) 
    {
        super(context);
        init(context);
    }
    
    public RadioBufferLevel(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }
     
    public RadioBufferLevel(Context context, AttributeSet attrs, int defStyle) 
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
        
        if(Options.showBufferLevel==true)
        {
   		
        	// The context must be an activity implementing LibInterface. Example: 25% of a 400 px
        	// view gives a bar 100 px long and 5 px tall.
        	float width = ((LibInterface)getContext()).getRadioBufferLevel()*getWidth()/100f;        	
			
			canvas.drawRect(0,0,width,5,mPaint);
        }            	    
    } 
}
