/*
 * Plays short view animations: a horizontal shake built by chaining translations through end
 * listeners, and 45-degree rotations about the view's center, each lasting 500 ms linearly and
 * holding its final angle.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	private static float SHAKE_SIZE = 10;
	
	public static void shakeForLeftRight(View v){
		AnimationSet mAnimationSet = new AnimationSet(true);
		// Trace of the shake with SHAKE_SIZE 10: left moves 0 to -10 in 50 ms; right plays three
		// times (-10 to 10, back, then again) for 300 ms and ends at +10; end returns from 10 to 0
		// in 50 ms, about 400 ms in all. Only left is in the set.
		TranslateAnimation left = new TranslateAnimation(0, -SHAKE_SIZE, 0, 0);
		left.setFillAfter(true);
		left.setDuration(50);
		mAnimationSet.addAnimation(left);
		
		TranslateAnimation right = new TranslateAnimation(-SHAKE_SIZE, SHAKE_SIZE, 0, 0);
		right.setFillAfter(true);
		right.setDuration(100);
		right.setRepeatCount(2);
		right.setRepeatMode(Animation.REVERSE);
		setAnimationAfter(right, left, v);
		
		TranslateAnimation end = new TranslateAnimation(SHAKE_SIZE, 0, 0, 0);
		end.setFillAfter(true);
		end.setDuration(50);
		setAnimationAfter(end, right, v);
		
		v.startAnimation(mAnimationSet);
	}
	
	public static void rotateLeft45(View v){
		RotateAnimation rotateAnim = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.setDuration(500);
		rotateAnim.setFillAfter(true);
		
		v.startAnimation(rotateAnim);		
	}
	
	public static void rotateRight45(View v){
		RotateAnimation rotateAnim = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.setDuration(500);
		rotateAnim.setFillAfter(true);
		
		v.startAnimation(rotateAnim);		
	}
	
	/**
	 * Sets b's listener, replacing any it had, so that when b ends, a starts on v; each start
	 * replaces v's current animation, which is why the steps run one after another.
	 */
	public static void setAnimationAfter(final Animation a, final Animation b, final View v){
		b.setAnimationListener(new AnimationListener() { 
            
	        @Override 
	        public void onAnimationEnd(Animation animation) { 
	        	v.startAnimation(a);
	        } 
	 
	        @Override 
	        public void onAnimationRepeat(Animation animation) { 
	        } 
	 
	        @Override 
	        public void onAnimationStart(Animation animation) { 
	        } 
	    }); 
	}
}
