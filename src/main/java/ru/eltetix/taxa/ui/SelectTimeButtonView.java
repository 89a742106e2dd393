package ru.eltetix.taxa.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import ru.eltetix.taxa.R;

/**
 * A button that paints a position-specific bitmap, with a pushed variant while pressed.
 */
public class SelectTimeButtonView extends Button {

	private Paint mBackgroundPaint;

	private SelectTimeButtonType mType = SelectTimeButtonType.Left;

	private Bitmap mBackground;
	private Bitmap mBackgroundPushed;

	public SelectTimeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String namespace = "";

		// attrs must be non-null and contain a "type" attribute with no namespace. Otherwise a
		// NullPointerException is thrown. "left", "center" or "right" picks the images, in any case.
		String typeString = attrs.getAttributeValue(namespace, "type");
		if (typeString.length() > 0) {
			Log.d("View", typeString);
		}
		for (SelectTimeButtonType type : SelectTimeButtonType.values()) {
			if (type.name().equalsIgnoreCase(typeString))
				mType = type;
		}

		mBackgroundPaint = new Paint();
		setPadding(0, 0, 0, 0);
		
		this.defineBackgroundByState();
	}
	
	/**
	 * Both bitmaps are decoded anew on every call. mType is Left unless the type attribute names
	 * another position.
	 */
	protected void defineBackgroundByState() {
		switch (this.mType) {
		case Left:
			this.mBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_left);
			this.mBackgroundPushed = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_left_push);
			break;
		case Center:
			this.mBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_center);
			this.mBackgroundPushed = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_center_push);
			break;
		case Right:
			this.mBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_right);
			this.mBackgroundPushed = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_time_right_push);
			break;
		default:
			break;
		}		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Every case sets both bitmaps together, so mBackground is non-null as well. The image is
		// drawn after super.onDraw, unscaled at the top-left, over the standard content.
		if (this.mBackgroundPushed != null) {
			Bitmap back = isPressed() ? this.mBackgroundPushed : this.mBackground;
			canvas.drawBitmap(back, 0, 0, mBackgroundPaint);
		}
	}

}
