/*
 * An ImageButton with an on/off state that tints its single drawable by state in onDraw, using the
 * same styleable attributes as OnOffButton but without rotation, grouping or extra padding.
 * Pressed takes precedence over on, then focused, then normal, and a disabled button draws the
 * image at alpha 64. The on flag survives instance-state saving through OnOffImageButtonParcel,
 * written as the superclass state followed by 1 or 0.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.rendador.basic.R;

public class OnOffImageButton extends ImageButton {


	private static final ClassLoader loader;
	static {
		loader = OnOffImageButton.class.getClassLoader();
	}
	private boolean on;

	private Context context;

	private int normalColorChange;
	private int pressedColorMultiplier;
	private int onColorMultiplier;
	private int focusedColorMultiplier;
	private int pressedColorAdd;
	private int onColorAdd;
	private int focusedColorAdd;

	/**
	 * This constructor does not call init, so every color field stays 0.
	 */
	public OnOffImageButton(Context context) {
		super(context);
		on = false;
		
		this.context = context;

	}

	public OnOffImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		on = false;
		
		this.context = context;
		init(attrs);
	}

	public OnOffImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		on = false;
		
		this.context = context;
		init(attrs);
	}

	/**
	 * requestLayout and invalidate run only when the state actually changes.
	 */
	public void setOn(boolean on) {
		if (this.on != on) {
			this.on = on;
			requestLayout();
			invalidate();
		}
	}

	public boolean isOn() {
		return on;

	}

	public boolean toggle() {
		setOn(!on);
		return on;

	}

	/**
	 * Multipliers default to 0xffffffff and adds to 0, which LightingColorFilter treats as leaving
	 * colors unchanged, so an unset pressed, on or focused state draws the image as is.
	 */
	private void init(AttributeSet attrs) {

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.OnOffButton);

		normalColorChange = a.getColor(
				R.styleable.OnOffButton_normalColorChange, 0);

		pressedColorMultiplier = a.getColor(
				R.styleable.OnOffButton_pressedColorMultiplier, 0xffffffff);

		onColorMultiplier = a.getColor(R.styleable.OnOffButton_onColorMultiplier,
				0xffffffff);
		focusedColorMultiplier = a.getColor(
				R.styleable.OnOffButton_focusedColorMultiplier, 0xffffffff);

		pressedColorAdd = a.getColor(R.styleable.OnOffButton_pressedColorAdd, 0);

		onColorAdd = a.getColor(R.styleable.OnOffButton_onColorAdd, 0);
		focusedColorAdd = a.getColor(R.styleable.OnOffButton_focusedColorAdd, 0);

		a.recycle();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {

		Drawable d = getDrawable();
		if (d != null) {
			if (isEnabled()) {
				d.setAlpha(255);
				// Unlike OnOffButton, there is no zero check here: the pressed, on and focused
				// branches always install a filter.
				if (isPressed()) {
					LightingColorFilter lcf = new LightingColorFilter(
							pressedColorMultiplier, pressedColorAdd);
					d.mutate().setColorFilter(lcf);
				} else if (this.on) {

					LightingColorFilter lcf = new LightingColorFilter(
							onColorMultiplier, onColorAdd);
					d.mutate().setColorFilter(lcf);
				} else if (isFocused()) {
					LightingColorFilter lcf = new LightingColorFilter(
							focusedColorMultiplier, focusedColorAdd);
					d.mutate().setColorFilter(lcf);
				} else {
					// A multiplier of 0 plus normalColorChange replaces the image's RGB with that
					// color; a value of 0 clears any filter left from another state.
					if (normalColorChange != 0) {
						LightingColorFilter lcf = new LightingColorFilter(0,
								normalColorChange);
						d.mutate().setColorFilter(lcf);
					} else {
						d.mutate().clearColorFilter();
					}
				}
			} else {
				// The enabled branch sets alpha back to 255, so a re-enabled button regains full
				// opacity on its next draw.
				d.mutate().setAlpha(64);
			}

		}

		super.onDraw(canvas); 
	}


	/**
	 * Fields are read in the order writeToParcel writes them, using the class loader captured
	 * above for the superclass state.
	 */
	public static class OnOffImageButtonParcel implements Parcelable {

		public static final Parcelable.Creator<OnOffImageButtonParcel> CREATOR = new Parcelable.Creator<OnOffImageButtonParcel>() {
			public OnOffImageButtonParcel createFromParcel(Parcel in) {
				return new OnOffImageButtonParcel(in);
			}

			public OnOffImageButtonParcel[] newArray(int size) {
				return new OnOffImageButtonParcel[size];
			}
		};

		Parcelable superState;
		private boolean btnOn = false;

		public OnOffImageButtonParcel(Parcel in) {
			this.superState = in.readParcelable(loader);
			this.btnOn = in.readInt() == 1;
		}

		public OnOffImageButtonParcel(Parcelable superState, boolean btnOn) {
			this.superState = superState;
			this.btnOn = btnOn;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(superState, 0);
			dest.writeInt(btnOn ? 1 : 0);

		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// on is applied before the superclass state is restored.
		if (state instanceof OnOffImageButtonParcel) {
			OnOffImageButtonParcel testState = (OnOffImageButtonParcel) state;
			setOn(testState.btnOn);
			super.onRestoreInstanceState(testState.superState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return new OnOffImageButtonParcel(super.onSaveInstanceState(),
				isOn());
	}
	
}
