/*
 * Retouches a detected face in a photo from a set of slider values: red-eye, blur-based smoothing
 * ("faceLift"), brightness/contrast, smile, nose and weight reshaping. set(Bitmap, MFRect) must
 * run before apply or addToQueue, because both read the padded face crop and coordinates held in
 * facePic. apply runs every enabled effect in a fixed order on the given canvas and mainBitmap.
 * addToQueue instead wraps each enabled effect in an Operation and hands it to an OperationQueue.
 * All the queued operations share one OperationShareData, which holds the target canvas, the main
 * bitmap, a scratch bitmap the size of the crop, and an enlarged face rectangle.
 */
package com.selverel.mfcamera.data;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.libs.thread.OperationQueue;
import com.selverel.math.MFRect;
import com.selverel.mfcamera.Native;

public class FaceOp {
	
	
	
	/**
	 * Neutral values are those set by reset: 0.5 for brightness and contrast, 0.0 for every other
	 * effect.
	 */
	public double brightness;
	public double contrast;
	public double redEye;
	public double faceLift;
	public double noseJob;
	public double weightloss; //0.0 is no weightloss.
	public double smileCorrection;//0.0 is no smile correction

	/**
	 * Replaced by reference in set(FaceOp), so copies share one FacePic, and a later set(Bitmap,
	 * MFRect) on either copy changes both.
	 */
	FacePic facePic = new FacePic();

	public FaceOp(){
		reset();
	}

	/**
	 * The FacePic from the field initializer is discarded here, because set swaps in fo's
	 * instance.
	 */
	public FaceOp(FaceOp fo){
		set(fo);
	}
	public void reset(){
		brightness = 0.5;
		contrast = 0.5;
		redEye = 0.0;
		faceLift = 0.0;
		noseJob = 0.0;
		weightloss = 0.0;
		smileCorrection = 0.0;
	}

	public int roundInt(double f){
		return (int)Math.round(f);
	}

	public enum Params{
		brightness,
		contrast,
		redEye,
		faceLift,
		noseJob,
		weightloss,
		smileCorrection
	}
	
	public void setParam(Params p, double val){
		switch(p){
		case brightness:
			brightness = val;
			break;
		case contrast:
			contrast = val;
			break;
		case faceLift:
			faceLift = val;
			break;
		case noseJob:
			noseJob = val;
			break;
		case redEye:
			redEye = val;
			break;
		case smileCorrection:
			smileCorrection = val;
			break;
		case weightloss:
			weightloss = val;
			break;
		}
	}
	public double getParam(Params p){
		double val = 0.0;
		switch(p){
		case brightness:
			val = brightness;
			break;
		case contrast:
			val = contrast;
			break;
		case faceLift:
			val = faceLift;
			break;
		case noseJob:
			val = noseJob;
			break;
		case redEye:
			val = redEye;
			break;
		case smileCorrection:
			val = smileCorrection;
			break;
		case weightloss:
			val = weightloss;
			break;
		}
		return val;
	}

	public void set(Bitmap bmp, MFRect faceBox){
		facePic.set(bmp,faceBox);
	}


	public Bitmap getBitmap(){
		return facePic.bmp;
	}
	public RectF getFaceRectF(){
		return facePic.faceRectF;
	}
	public void set(FaceOp fo){
		facePic = fo.facePic;
		brightness = fo.brightness;
		contrast = fo.contrast;
		redEye = fo.redEye;
		faceLift = fo.faceLift;
		noseJob = fo.noseJob;
		weightloss = fo.weightloss;
		smileCorrection = fo.smileCorrection;
	}
	

	/**
	 * Positive x/y shrink the rectangle and negative ones grow it. If it shrinks past zero size,
	 * the far edge snaps to the near one, so the width or height never goes negative.
	 */
	void inset(RectF r,float x, float y){
		r.left += x;
		r.right -= x;
		r.top += y;
		r.bottom -= y;

		if(r.top > r.bottom)
			r.bottom = r.top;

		if(r.left > r.right)
			r.right = r.left;
	}

	/**
	 * Pushes two layers and returns the count for the caller to pass to restoreToCount. The first
	 * layer receives a feathered white oval, and the second is composited SRC_IN, so whatever the
	 * caller draws next shows only inside that oval.
	 */
	public int setupFaceLayer(Canvas canvas, RectF eface){
		int finalRestore = canvas.saveLayer(eface,null,Canvas.ALL_SAVE_FLAG);

		//put faceRect on mask
		//feather edges
		RectF nr = new RectF(facePic.faceRectF);
		float width = nr.width();
		float height = nr.height();

		// Negative padding grows the oval by 12% on each side: a 100-px-wide face gives a
		// 124-px-wide oval.
		float padx = -0.12f * width;
		float pady = -0.12f * height;

		inset(nr,padx,pady);

		//feather edges of face
		float featherSize = facePic.faceBox.width * 0.2f;

		Paint paint = new Paint();
		paint.setMaskFilter(new BlurMaskFilter(featherSize,BlurMaskFilter.Blur.NORMAL));
		paint.setColor(Color.WHITE);
		canvas.drawOval(nr,paint);

		Paint paint2 = new Paint();
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.saveLayer(eface,paint2,Canvas.ALL_SAVE_FLAG);
		return finalRestore;
	}

	/**
	 * Works like setupFaceLayer, but the mask is an oval inside eface itself, with a blur radius
	 * of s times eface's width.
	 */
	public int setupPartLayer(Canvas canvas, RectF eface, float s){
		int finalRestore = canvas.saveLayer(eface,null,Canvas.ALL_SAVE_FLAG);

		//put kimage on mask
		//feather edges
		RectF nr = new RectF(eface);
		float width = nr.width();
		float height = nr.height();

		float edgeSize =  width * s; 
		// The blur radius is kept at 1 px or more, since BlurMaskFilter needs a positive radius.
		if(edgeSize < 1.0f)
			edgeSize = 1.0f;
		// Insets by one pixel more than the blur radius so the feathered edge stays inside eface:
		// an 80-px eface with s = 0.1 gives an 8-px blur and a 62-px oval.
		inset(nr,edgeSize + 1.0f,edgeSize + 1.0f);

		Paint paint = new Paint();
		paint.setMaskFilter(new BlurMaskFilter(edgeSize,BlurMaskFilter.Blur.NORMAL));
		paint.setColor(Color.WHITE);
		canvas.drawOval(nr,paint);

		Paint paint2 = new Paint();
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.saveLayer(eface,paint2,Canvas.ALL_SAVE_FLAG);
		return finalRestore;
	}
	/**
	 * Draws an ellipse of kimage back onto the canvas with feathered edges. The half-width is
	 * radius and the half-height is radius/flatten, so flatten 2 halves the height and flatten 0.3
	 * makes it about 3.3 times taller than wide.
	 */
	public void repaste(Canvas canvas, Bitmap kimage, float cx, float cy, float radius, float flatten){
		RectF eface = new RectF(facePic.faceRectF);
		eface.left = cx - radius;
		eface.top = cy - radius/flatten;
		eface.right = cx + radius;
		eface.bottom = cy + radius/flatten;

		int finalRestore = setupPartLayer(canvas, eface, 0.1f);
		Rect src = new Rect();
		// kimage has the size of the crop, whose origin is (xOffset, yOffset) in canvas
		// coordinates, so the source rectangle is eface shifted back by those offsets.
		src.set(Math.round(eface.left - facePic.xOffset),Math.round(eface.top - facePic.yOffset),Math.round(eface.right - facePic.xOffset),Math.round(eface.bottom - facePic.yOffset));

		canvas.drawBitmap(kimage,src,eface,null);

		canvas.restoreToCount(finalRestore);


	}

	/**
	 * State built once per addToQueue call and shared by every Operation it creates. output is the
	 * crop-sized scratch bitmap that outputCV draws into.
	 */
	class OperationShareData{
		Bitmap mainBitmap;
		Canvas canvas;
		Bitmap output;
		Canvas outputCV;
		RectF eface;

		public void setup(Canvas canvas, Bitmap mainBitmap)
		{
			  this.canvas = canvas;
			  this.mainBitmap = mainBitmap;
			  output = Bitmap.createBitmap(facePic.bmp.getWidth(), facePic.bmp.getHeight(), Bitmap.Config.ARGB_8888);
			  outputCV = new Canvas(output);
			  eface = new RectF(facePic.faceRectF);
			  // Growing by 60% of the size on each side makes eface 2.2 times the face size:
			  // 100×120 becomes 220×264.
			  inset(eface, -eface.width() * 0.6F, -eface.height() * 0.6F);
		}
	}

	/**
	 * The bounds are inclusive, so num equal to ±e counts as zero.
	 */
	public boolean isZero(double num, double e)
	  {
	    return (num >= -e) && (num <= e);
	  }

	/**
	 * Runs one effect, chosen by which, reading the enclosing FaceOp's current slider values at
	 * run time. Params.brightness stands for the combined brightness/contrast pass.
	 */
	class Operation implements Runnable
	  {
	    OperationShareData data;
	    Params which;

	    Operation(OperationShareData data, Params which)
	    {
	      this.data = data;
	      this.which = which;
	    }

	    @Override
	    public void run(){
	    	
	      if (which.equals(Params.redEye))
	      {
	        if (redEye > 0.0D)
	        {
	          // The radius is 17.5% of the face width: a 200-px face gives 35 px. redEye 1.0 gives
	          // an amount of 256.
	          int radius = (int)Math.round(facePic.faceBox.width * 0.25D * 0.7D);
	          int amount = (int)Math.round(redEye * 256.0D);
	          Native.redEyeReduce(data.mainBitmap, (int)facePic.eyes[0].x, (int)facePic.eyes[0].y, radius, amount);
	          Native.redEyeReduce(data.mainBitmap, (int)facePic.eyes[1].x, (int)facePic.eyes[1].y, radius, amount);
	        }
	        return;
	      }

	      if (which.equals(Params.faceLift)){


	        //blur background + transparent face
	    	  data.outputCV.drawBitmap(data.mainBitmap, -facePic.xOffset, -facePic.yOffset, null);
	          int finalRestore = setupFaceLayer(data.canvas, data.eface);

	          // The blur size scales with face width and slider value: a 200-px face with faceLift
	          // 0.5 gives 10, and it never drops below 1.
	          float faceVsize = (float)(facePic.faceBox.width * 0.1F * faceLift);
	          if (faceVsize < 1.0F)
	            faceVsize = 1.0F;
	          Paint paint = new Paint();
	          paint.setColor(Color.GREEN);

	          Native.boxBlurNative(data.output, Math.round(faceVsize));
	          data.canvas.drawBitmap(data.output, facePic.xOffset, facePic.yOffset, paint);

	          // Refills the scratch bitmap with the unblurred crop, so the repaste calls below
	          // restore sharp detail over the blurred oval.
	          data.outputCV.drawBitmap(data.mainBitmap, -facePic.xOffset, -facePic.yOffset, null);
	          data.canvas.restoreToCount(finalRestore);


	          // Puts back sharp circles around each eye, then a wide flattened ellipse low on the
	          // face and a tall narrow one higher up.
	          faceVsize = facePic.faceBox.width * 0.4F;
	          repaste(data.canvas, data.output, facePic.eyes[0].x, facePic.eyes[0].y, faceVsize, 1.0F);
	          repaste(data.canvas, data.output, facePic.eyes[1].x, facePic.eyes[1].y, faceVsize, 1.0F);

	          repaste(data.canvas, data.output, facePic.faceBox.x + facePic.faceBox.width / 2.0F, facePic.faceBox.y + facePic.faceBox.height * 0.8F, facePic.faceBox.width * 0.9F, 2.0F);
		        repaste(data.canvas, data.output, facePic.faceBox.x + facePic.faceBox.width / 2.0F, facePic.faceBox.y + facePic.faceBox.height * 0.6F, facePic.faceBox.width * 0.3F, 0.3F);

	          return; 
	      }
	      if ((which.equals(Params.brightness)) || (which.equals(Params.contrast))){

	        int finalRestore = setupFaceLayer(data.canvas, data.eface);

	        data.outputCV.drawBitmap(data.mainBitmap, -facePic.xOffset, -facePic.yOffset, null);
	        // Compresses the contrast slider into 0.3 to 0.7, so 0.5 maps to 127.5 and rounds to a
	        // contrastInt of 128.
	        double scaledContrast = (contrast - 0.5D) * 0.4D + 0.5D;
	        

	        int contrastInt = roundInt(255.0D * scaledContrast);
	        // The brightness offset runs from -16 to +16 as the slider runs from 0 to 1.
	        Native.BCAdjust(data.output, data.output, roundInt((brightness - 0.5D) * 32.0D), contrastInt);
	        data.canvas.drawBitmap(data.output, facePic.xOffset, facePic.yOffset, null);
	        data.canvas.restoreToCount(finalRestore);

	        return;
	      }
	      if (which.equals(Params.smileCorrection)){


	        float smile = (float)(smileCorrection * 0.2D);
	        // This test passes only when |smileCorrection| is above 0.005, and negative values
	        // pass as well.
	        if (smile * smile > 1e-06D){

	          Native.smileCorrect(data.mainBitmap, data.mainBitmap, facePic.faceBox, 5.0F, smile);

	        }
	        return;
	      }
	      if (which.equals(Params.noseJob)){

	        if (noseJob > 0.0D){
	          Native.noseJob(data.mainBitmap, data.mainBitmap, facePic.faceBox, 4.0F, (float)noseJob);
	        }



	        return;
	      }
	      if (which.equals(Params.weightloss)){

	        // The strength is -12 times the slider value, rounded: 0.5 gives -6, and values up to
	        // 1/24 round to 0, so nothing is done.
	        float wf = -(float)(weightloss * 60.0D * 0.2D);
	        int w = Math.round(wf);
	        if (w != 0){

	          // Enlarges the face box by 10% on each side, so a 100-px box becomes 120 px wide,
	          // starting 10 px further left.
	          MFRect lm = new MFRect(facePic.faceBox);
	          float x = 0.2F * lm.width;
	          float y = 0.2F * lm.height;
	          lm.x -= x / 2.0F;
	          lm.y -= y / 2.0F;
	          lm.width += x;
	          lm.height += y;


	          Native.reduceWeight(data.mainBitmap, lm, w);

	        }
	        return;
	      }
	    }
	  }

	  /**
	   * Builds one shared data object and queues an Operation for each effect whose slider is away
	   * from neutral. The number passed with each operation differs per effect. The thresholds
	   * match the checks inside Operation.run.
	   */
	  public void addToQueue(OperationQueue queue, Canvas canvas, Bitmap mainBitmap)
	  {
	    OperationShareData shareData = new OperationShareData();
	    shareData.setup(canvas, mainBitmap);

	    if (redEye > 0.0D)
	    {
	      Operation operation = new Operation(shareData, Params.redEye);
	      queue.addOperation(operation, 1.0D);
	    }



	    if (faceLift > 0.0D)
	    {
	      Operation operation = new Operation(shareData, Params.faceLift);
	      queue.addOperation(operation, 4.0D);
	    }



	    // Brightness and contrast share one operation, which is queued when either slider is more
	    // than 0.001 away from 0.5.
	    if (!isZero(contrast - .5, 0.001) || !isZero(brightness - .5, 0.001)){

	      Operation operation = new Operation(shareData, Params.brightness);
	      queue.addOperation(operation, 1.0D);
	    }

	    float smile = (float)(smileCorrection * 0.2D);
	    if (smile * smile > 0.000001d){


	      Operation operation = new Operation(shareData, Params.smileCorrection);
	      queue.addOperation(operation, 3.0D);
	    }

	    if (noseJob > 0.0d)
	    {
	      Operation operation = new Operation(shareData, Params.noseJob);
	      queue.addOperation(operation, 2.0D);
	    }


	    float wf = -(float)(weightloss * 60.0D * 0.2D);

	    int w = Math.round(wf);

	    if (w != 0)
	    {
	      Operation operation = new Operation(shareData, Params.weightloss);
	      queue.addOperation(operation, 6.0D);
	    }
	  }
	/**
	 * Runs the effects in this order: red-eye, face lift, brightness/contrast, smile, nose,
	 * weight. The first two work from the crop geometry; the last three change mainBitmap in
	 * place.
	 */
	public void apply(Canvas canvas, Bitmap mainBitmap){
		Bitmap output = Bitmap.createBitmap(facePic.bmp.getWidth(),facePic.bmp.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas outputCV = new Canvas(output);



		if(redEye > 0.0){
			int radius = (int)Math.round(facePic.faceBox.width * 0.25 * 0.7);
			int bright = (int)Math.round(redEye * 256);
			Native.redEyeReduce(mainBitmap,(int)facePic.eyes[0].x,(int)facePic.eyes[0].y,radius,bright);
			Native.redEyeReduce(mainBitmap,(int)facePic.eyes[1].x,(int)facePic.eyes[1].y,radius,bright);
		}


		//draw face minus transparent area onto mask
		RectF eface = new RectF(facePic.faceRectF);
		// The same 60% growth per side as OperationShareData.setup gives the layer bounds that the
		// feathered masks draw into.
		inset(eface,-eface.width()*0.6f,-eface.height()*0.6f);

		if(faceLift > 0.0){

			//blur background + transparent face
			outputCV.drawBitmap(mainBitmap, -facePic.xOffset,-facePic.yOffset, null);
			int finalRestore = setupFaceLayer(canvas,eface);
			float blurSize = (float)(0.1f*facePic.faceBox.width * faceLift);
			if(blurSize < 1.0f)
				blurSize = 1.0f;
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			Native.boxBlurNative(output,Math.round(blurSize));
			canvas.drawBitmap(output,facePic.xOffset,facePic.yOffset,paint);


			//draw background (minus face)
			outputCV.drawBitmap(mainBitmap, -facePic.xOffset,-facePic.yOffset, null);
			canvas.restoreToCount(finalRestore);


			blurSize = 0.4f*facePic.faceBox.width;
			repaste(canvas, output, facePic.eyes[0].x,facePic.eyes[0].y,blurSize,1.0f);
			repaste(canvas, output, facePic.eyes[1].x,facePic.eyes[1].y,blurSize,1.0f);


			//chin
			repaste(canvas,output,facePic.faceBox.x + facePic.faceBox.width*0.5f, facePic.faceBox.y+facePic.faceBox.height*0.8f,facePic.faceBox.width * 0.9f,2.0f);		
			//forehead
			repaste(canvas,output,facePic.faceBox.x + facePic.faceBox.width*0.5f, facePic.faceBox.y+facePic.faceBox.height*0.6f,facePic.faceBox.width * 0.3f,0.3f);
		}



		//draw face minus transparent area onto mask
		int finalRestore = setupFaceLayer(canvas,eface);


		//calc face brightness/contrast
		outputCV.drawBitmap(mainBitmap, -facePic.xOffset,-facePic.yOffset, null);

		// Unlike addToQueue, apply runs this pass even when both sliders sit at 0.5. Neutral
		// values give a brightness offset of 0 and a contrastInt of 128.
		double scaledContrast = ((contrast - 0.5) * 0.4 + 0.5);
		int contrastInt = roundInt(scaledContrast*255.0);

		Native.BCAdjust(output,output,roundInt(32.0*(brightness - 0.5)), contrastInt);

		canvas.drawBitmap(output,facePic.xOffset,facePic.yOffset,null);
		canvas.restoreToCount(finalRestore);

		

		float f = (float)(smileCorrection * 0.2);
		if(f*f > 0.000001){
			Native.smileCorrect(mainBitmap,mainBitmap,facePic.faceBox,5f,f);
		}

		if(noseJob > 0.0){
			Native.noseJob(mainBitmap,mainBitmap,facePic.faceBox,4f,(float)noseJob);
		}

		//reduce weight
		float t = -(float)(weightloss * 60.0 * 0.2);
		// Uses the same rounding rule as Operation.run, so slider values up to 1/24 give 0 and
		// skip the call.
		int DELFORM = Math.round(t);
		if(DELFORM != 0){

			MFRect lm = new MFRect(facePic.faceBox);
			float x = 0.2f*lm.width;
			float y = 0.2f*lm.height;
			lm.x-=x/2;
			lm.y-=y/2;
			lm.width+=x;
			lm.height+=y;
			
			Native.reduceWeight(mainBitmap, lm, DELFORM);
		}


	}
}
