/*
 * A settings row that shows a title and the current value of one stored string preference, and
 * lets the user pick a new value from a list. The attribute constructor inflates the row layout,
 * reads the key, title, summary and entries attributes, then replaces the summary with any
 * non-empty stored value. Touch handling darkens the row while pressed and, on release, opens a
 * list dialog whose choice is saved under the key and shown as the summary. Separate helpers
 * measure text against the view width and build a faded, scaled bitmap from a drawable resource.
 */
package com.syrario.scoop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	private final int PADDING = 4;
	private final int FONT_SIZE = 24;
	private int mStartPosX = 0;
	private int mStartPosY = 50;
	private int mDetectId = -1;	// 検知中のカラムidを保持する用.
	private Bitmap dispBitmap = null;
	private String dispString = "test string";
	
	/**
	 * Entries offered in the dialog; the dialog's chosen index points into this array.
	 */
	CharSequence[] itemStrArray;
	CharSequence preferenceKey = "";
	CharSequence preferenceTitle = "";
	CharSequence preferenceSummary = "";
	
	Context thisContext;
	TextView textView_summary;
	
	public PreferenceView(Context context) {
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public PreferenceView(Context context, AttributeSet attr) {
		super(context, attr);

		// This view handles its own touches, so it is made focusable and clickable here.
		setOnClickListener(this);
		setOnTouchListener(this);
		setFocusable(true);
		setBackgroundColor(Color.argb(255, 68, 68, 68));
		setClickable(true);

		thisContext = context;
		
		// The typed array is read before inflation ends and recycled once the entries are taken,
		// so every attribute read must come before the recycle call.
		TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.PreferenceView);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.preference_view, this);
		
		TextView textView_title = (TextView)view.findViewById(R.id.preferenceView_key);
		textView_summary = (TextView)view.findViewById(R.id.preferenceView_value);
		
		// The key attribute must be set because it is used as a string.
		preferenceKey = typedArray.getText(R.styleable.PreferenceView_android_key);
		preferenceTitle = typedArray.getText(R.styleable.PreferenceView_title);
		preferenceSummary = typedArray.getText(R.styleable.PreferenceView_summary);
		
		textView_title.setText(preferenceTitle);
		textView_summary.setText(preferenceSummary);
		
		itemStrArray = typedArray.getTextArray(R.styleable.PreferenceView_entries);
		typedArray.recycle();
		
		// An empty default means nothing is stored yet, so the summary attribute stays shown; any
		// saved choice replaces it.
		String tmpVal = brnchr_Util.getPreferenceString(thisContext, preferenceKey.toString(), "");
		if(brnchr_Util.isStringEmpty(tmpVal) == false) {
			preferenceSummary = tmpVal;
			textView_summary.setText(preferenceSummary);
		}
	}

	
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setBackgroundColor(Color.argb(255, 17, 17, 17));
				
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
				setBackgroundColor(Color.argb(255, 68, 68, 68));
				invalidate();
				
				// The dialog opens on each finger lift, even after a move, and uses the title
				// attribute as its heading.
				new AlertDialog.Builder(thisContext)
					.setTitle(preferenceTitle)
					.setItems(itemStrArray, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog,
								int which) {
							// The choice is stored first, then shown, so the row always displays
							// what was saved.
							brnchr_Util.setPreferenceString(thisContext, preferenceKey.toString(), itemStrArray[which].toString());
							preferenceSummary = itemStrArray[which];
							textView_summary.setText(preferenceSummary);
						}
					})
					.create()
					.show();

				break;
				
			// Moving clears the pressed colour, but lifting the finger still opens the dialog. A
			// cancelled touch clears it too.
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				setBackgroundColor(Color.argb(255, 68, 68, 68));
				invalidate();
				
				break;
		}
		
		// Consuming every event keeps the rest of the gesture coming here after the down event,
		// and the view's own click handling never runs.
		return true;
	}

	
	public void onClick(View v) {
		
	}
	
	public void setDetectId(int id) {
		
	}
	
	public String getDisplayText(int id) {
		return "";
	}
	
	private int calcMaxLengthOnLine(String str, int startPosX, int fontSize) {
		// Returns how many characters fit before the right edge: length 10, font 24, start 0 and
		// width 200 give end 240, overflow 40, ceil(40/24) = 2, so 8.
		int endPoint = startPosX + str.length() * fontSize;
		return (endPoint < getWidth()) ? str.length() : (int)(str.length() - Math.ceil((double)(endPoint - getWidth()) / fontSize));
	}
	
	private int getDisplayStartPosX(String str, int fontSize) {
		// Centres the text when it fits: length 5 at 24 is 120 wide, so on width 200 it starts at
		// 40; wider text starts at 0.
		return (str.length() * fontSize > getWidth()) ? 0 : (getWidth() - str.length() * fontSize) / 2;
	}
	
	public void onDraw(Canvas canvas) {
		
	}
	
    public Bitmap setDisplayImage(int display_width, int display_height, int resource_id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The first decode only reads the resource's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resource_id, options);
        // Integer division plus one keeps the sample at least 1; a 1000x800 image for 200x200
        // gives 6 and 5, so 6 is used. Both display sizes must be non-zero.
        int scaleW = options.outWidth / display_width + 1;
        int scaleH = options.outHeight / display_height + 1;

        options.inSampleSize = Math.max(scaleW, scaleH);
        options.inJustDecodeBounds = false;

        Bitmap tmp_bitmap = BitmapFactory.decodeResource(getResources(), resource_id, options);
        int w = tmp_bitmap.getWidth();
        int h = tmp_bitmap.getHeight();

        // 画像のリサイズ
        float scale = Math.min((float) display_width / w, (float) display_height / h);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        tmp_bitmap = Bitmap.createBitmap(tmp_bitmap, 0, 0, w, h, matrix, true);


        float aspectRatio = (float) options.outWidth / options.outHeight;
        float width_ratio = (float) display_width / options.outWidth;
        float height_ratio = (float) display_height / options.outHeight;
        float layout_ratio;

        // The smaller ratio fits the whole original inside the target: 1000x800 into 200x200 uses
        // 0.2, giving 200x160.
        if (width_ratio < height_ratio) {
            layout_ratio = width_ratio;
        } else {
            layout_ratio = height_ratio;
        }

        // 画像のリサイズ後のbitmapをviewのサイズのBitmapImageに収める
        Bitmap displayBitmap = Bitmap.createBitmap(display_width, display_height, options.inPreferredConfig);
        Canvas cvs = new Canvas(displayBitmap);

        // About 47% opacity out of 255.
        int alpha = 119;
        BitmapDrawable drawable = new BitmapDrawable(tmp_bitmap);
        drawable.setAlpha(alpha);
        // The image is drawn from the top-left corner at the fitted size, leaving the rest of the
        // target bitmap transparent.
        drawable.setBounds(0, 0, (int) (options.outWidth * layout_ratio), (int) (options.outHeight * layout_ratio));
        drawable.draw(cvs);

        return displayBitmap;
    }
    
}
