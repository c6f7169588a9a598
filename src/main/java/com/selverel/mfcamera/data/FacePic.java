/*
 * Cuts a padded region around a face box out of a source bitmap and records the face in both
 * source and crop coordinates, plus estimated eye centres. xOffset and yOffset give the crop's
 * top-left corner in the source, which FaceOp uses to move between the two coordinate systems.
 */
package com.selverel.mfcamera.data;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;

public class FacePic {
	public Bitmap bmp;
	int xOffset;
	int yOffset;
	public MFRect faceBox;
	public RectF faceRectF;
	public Rect faceRect;
	public RectF subFaceRectF;
	Vector2D[] eyes;
	public FacePic(){
		faceBox = new MFRect();
		faceRectF = new RectF();
		faceRect = new Rect();
		subFaceRectF = new RectF();
		eyes = new Vector2D[2];
		eyes[0] = new Vector2D();
		eyes[1] = new Vector2D();
	}
	
	public void set(Bitmap bmp, MFRect faceBox){
		this.faceBox.set(faceBox);
		faceRectF.set(faceBox.x, faceBox.y, faceBox.right(), faceBox.bottom());
		faceRect.set(
		 Math.round(faceBox.x),
         Math.round(faceBox.y),
         Math.round(faceBox.right()),
         Math.round(faceBox.bottom())
		);

		// Padding is 30% of the face width per side, and at least 10 px: a 100-px face gets 30 px.
		int xPad = Math.round((faceBox.width * 0.6f)/2.0f); 
		if(xPad  <= 10)
			xPad = 10;

		int yPad = Math.round((faceBox.width * 0.6f)/2.0f); 
		if(yPad  <= 10)
			yPad = 10;



        
        //setup bmp for keepImage operations
        //for speed, let's only get the bitmap rect of the face and a little area around it.
		xOffset = faceRect.left - xPad;
		yOffset = faceRect.top - yPad;
		// When the crop would start before the left edge, it is pinned at 0 and the pad shrinks to
		// match, so subFaceRectF still lines up with the face inside the crop.
		if(xOffset < 0){
			xOffset = 0;
			xPad = faceRect.left;
		}
		if(yOffset < 0){
			yOffset = 0;
			yPad = faceRect.top;
		}
		int w = faceRect.width() + 2*xPad;
        int h = faceRect.height() + 2*yPad;
        // Trims the size so the crop ends at the source bitmap's edge and does not run past it.
        if(xOffset + w >= bmp.getWidth())//be safe
        	w = bmp.getWidth() - xOffset;
        if(yOffset + h >= bmp.getHeight())//be safe
        	h = bmp.getHeight() - yOffset;
        
        this.bmp = Bitmap.createBitmap(bmp,xOffset,yOffset,w,h);
        
        subFaceRectF.set(faceRectF);
        subFaceRectF.left = xPad;
        subFaceRectF.top = yPad;
    	subFaceRectF.right = xPad + faceRect.width();
    	subFaceRectF.bottom = yPad + faceRect.height();

		
    	//set where the eyes are
    	final float eyeSideBuffer = 0.2f;
    	// Eyes are placed 20% in from each side and a third of the way down: a box at x=50, 100 px
    	// wide, gives eye x of 70 and 130.
    	eyes[0].x = faceBox.x + faceBox.width * eyeSideBuffer;
    	eyes[1].x = faceBox.x + faceBox.width * (1.0f - eyeSideBuffer);
    	eyes[1].y = eyes[0].y = faceBox.y + faceBox.height * 0.33f;
		
	}
}
