/*
 * Turns text into a Spannable in which each smiley code from R.array.smiles is drawn as its
 * bitmap. When a listener is set, the whole text also gets a URL span, and when asked, @-mention
 * tags are covered by a blank image. The constructor loads the codes, maps each one to the
 * drawable named by its array position and compiles one alternation regex over all codes. replace
 * then uses that map and regex on every call.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.minonix.iportal.R;
import com.minonix.iportal.view.TextURLSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 支持表情 和url的转换
 *
 */
public class SmileyParser implements OnUrlClickListener{
	private Context mContext;
	/**
	 * Smiley codes; the code at position i matches the drawable "smiley_" + i.
	 */
	public String[] mSmileyTexts;

	private Pattern mPattern;
	private HashMap<String, Bitmap> mSmileyToRes;
	private OnUrlClickListener mListener;

	public SmileyParser(Context context) {
		mContext = context;
		mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);
		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();

	}
	public SmileyParser(Context context,OnUrlClickListener listener) {
		mContext = context;
		mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);
		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();
		mListener = listener;
		
	}
	
	public void setOnUrlClickListener(OnUrlClickListener listener){
		this.mListener = listener;
	}

	private HashMap<String, Bitmap> buildSmileyToRes() {
		try {
			HashMap<String, Bitmap> smileyToRes = new HashMap<String, Bitmap>(mSmileyTexts.length);
			for (int i = 0; i < mSmileyTexts.length; i++) {
				// Resolves the drawable by name in package SeuUtil.SUDY_TAG, so array order must
				// follow the drawable numbering: the third code maps to smiley_2.
				int sid = mContext.getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);
				Bitmap bt = BitmapFactory.decodeResource(mContext.getResources(), sid);
				smileyToRes.put(mSmileyTexts[i], bt);
			}
			return smileyToRes;
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		HashMap<String, Bitmap> smileyToRes = new HashMap<String, Bitmap>();
		return smileyToRes;
	}

	/**
	 * Codes are quoted so regex characters in them match literally. Alternation tries the codes in
	 * array order, so an earlier code wins over a later one at the same position; codes "[a]" and
	 * "[b]" give (\Q[a]\E|\Q[b]\E).
	 */
	private Pattern buildPattern() {
		StringBuilder patternString = new StringBuilder();
		patternString.append('(');

		for (String s : mSmileyTexts) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Replaces the trailing "|" with the closing parenthesis. With an empty array the lone "("
		// is replaced instead, leaving ")", which Pattern.compile rejects.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}
	
	public CharSequence replace(CharSequence text,boolean forAt) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		Matcher matcher = mPattern.matcher(text);
		// Each match gets an image span of its bitmap laid over the code text, which stays in the
		// builder.
		while (matcher.find()) {
			Bitmap bitmap = mSmileyToRes.get(matcher.group());
			builder.setSpan(new ImageSpan(mContext, bitmap), matcher.start(), matcher.end(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		//把url标注出来
		if (this.mListener !=null) {
			// One span over the whole text passes URL detection to TextURLSpan.
			builder.setSpan(new TextURLSpan(text, mContext, this.mListener), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (forAt) {
			// Matches an <at …/> tag that contains uid, uxid and name in that order, non-greedily;
			// each tag is hidden behind a blank icon.
			String str = "<at.*?uid.*?uxid.*?name.*?/>";
			Pattern pattern = Pattern.compile(str);
			Matcher matcher2 = pattern.matcher(text);
			while (matcher2.find()) {
				//如果有@
				Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_blank);
				builder.setSpan(new ImageSpan(mContext, b), matcher2.start(), matcher2.end(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return builder;
	}
	@Override
	public void onClickUrl() {
		
	}
}
