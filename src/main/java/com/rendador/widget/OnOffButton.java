/*
 * A Button with an on/off state that tints its compound drawables and text by state in onDraw. It
 * can draw its content rotated 90 or 270 degrees, and it can add extra bottom padding in one of
 * its two states. Natural sizes are recorded in onMeasure. When a ButtonGroup is attached, those
 * sizes are raised into the group, so that every member measures to the group's largest width and
 * height. setOn, setPadding and getPaddingBottom cooperate to move the extra padding between
 * states. With an OnOffButtonListAdapter attached, clicks go to the adapter, and the on flag
 * survives instance-state saving through OnOffButtonParcel.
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
import android.widget.Button;

import com.rendador.basic.R;
import com.rendador.log.Logger;

public class OnOffButton extends Button {

	/**
	 * Class loader that OnOffButtonParcel uses to read back the superclass state.
	 */
	private static final ClassLoader loader;
	static {
		loader = OnOffButton.class.getClassLoader();
	}

	/**
	 * Values of the rotation XML attribute; init maps 1 to 90 degrees and 2 to 270 degrees, and
	 * any other nonzero value still takes the rotated paths with angle left at 0.
	 */
	private static int UNROTATED;
	private static int CLOCKWISE;
	private static int ANTI_CLOCKWISE;
	static {
		UNROTATED = 0;
		CLOCKWISE = 1;
		ANTI_CLOCKWISE = 2;
	}

	private static Logger log;
	static {
		log = Logger.getRootLogger();
	}

	private boolean on;

	private Context context;

	/*
	 * state information
	 */
	private int textColor;

	/*
	 * change as rotated
	 */
	private int angle;
	/**
	 * Height minus width, set only while onDraw draws rotated and reset to 0 afterwards; the
	 * compound padding getters fold it in so that the text area matches the rotated box.
	 */
	private int spaceAdjustment;
	/*
	 * values set using XML attributes
	 */
	private int tallerPadding;
	private int rotation;
	/*
	 * color values and transformations
	 */
	private int normalColorChange;
	/**
	 * Colors read in init, where 0 means unset: a zero multiplier and add pair clears the filter
	 * instead of applying it, and a zero text color falls back to textColor.
	 */
	private int pressedTextColor;
	private int focusedTextColor;
	private int pressedColorMultiplier;
	private int onColorMultiplier;
	private int focusedColorMultiplier;
	private int pressedColorAdd;
	private int onColorAdd;
	private int focusedColorAdd;
	/*
	 * what drawables to color
	 */
	private int coloredPositions;
	/*
	 * state information from layout that may be found in parent view group
	 */
	private int unconstrainedWidth;
	/**
	 * Holds the natural height plus tallerPadding, i.e. the height in the taller state;
	 * getUnconstrainedHeight removes the extra in the other state.
	 */
	private int unconstrainedHeight;
	/**
	 * Shared maxima; when set, the size getters read the group's values instead of this button's
	 * own.
	 */
	private ButtonGroup buttonGroup;
	/*
	 * list support
	 */
	private int listPosition;
	/**
	 * When non-null, performClick routes clicks to this adapter instead of the normal click
	 * handling.
	 */
	private OnOffButtonListAdapter listAdapter;
	/*
	 * whether the on state has taller padding
	 */
	private boolean onIsTaller;

	/**
	 * This constructor does not call init, so no XML attributes are read and textColor,
	 * coloredPositions and the color fields stay 0.
	 */
	public OnOffButton(Context context) {
		super(context);
		spaceAdjustment = 0;
		buttonGroup = null;
		tallerPadding = 0;
		rotation = UNROTATED;
		on = false;
		onIsTaller = true;
		this.context = context;

	}

	public OnOffButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		spaceAdjustment = 0;
		buttonGroup = null;
		tallerPadding = 0;
		rotation = UNROTATED;
		on = false;
		onIsTaller = true;

		this.context = context;
		init(attrs);

	}

	public OnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		spaceAdjustment = 0;
		buttonGroup = null;
		tallerPadding = 0;
		rotation = UNROTATED;
		on = false;
		onIsTaller = true;

		this.context = context;
		init(attrs);

	}

	/**
	 * With an adapter, the adapter updates the selection and true is returned without calling
	 * super, so the button's own click listener is not invoked.
	 */
	@Override
	public boolean performClick() {
		boolean result;
		if (listAdapter != null) {
			listAdapter.onButtonPerformClick(this);
			result = true;
		} else {
			result = super.performClick();
		}
		return result;
	}

	/**
	 * getPaddingBottom reads the base bottom padding under the old state; after on flips,
	 * setPadding adds tallerPadding back only if the new state equals onIsTaller. Example with
	 * tallerPadding 8, onIsTaller true and base bottom 10: turning on sets the bottom padding to
	 * 18, and turning off sets it back to 10. requestLayout is needed because the height changes
	 * with the state.
	 */
	public void setOn(boolean on) {
		if (this.on != on) {
			if (tallerPadding != 0) {
				/*
				 * keep the visible padding the same across the state change
				 */
				int bpad = getPaddingBottom();
				int tpad = getPaddingTop();
				int lpad = getPaddingLeft();
				int rpad = getPaddingRight();
				this.on = on;
				setPadding(lpad, tpad, rpad, bpad);
			} else {
				this.on = on;
			}
			requestLayout();
			invalidate();
		}
	}

	public boolean isOn() {
		return on;
	}

	/**
	 * Returns the state after the flip.
	 */
	public boolean toggle() {
		setOn(!on);
		return on;
	}

	/**
	 * The group must be assigned before measuring. measure runs this class's onMeasure, which,
	 * with a group and both specs 0, records the natural sizes into this button and the group. The
	 * setters then feed the measured result in again, which can only raise the group's maxima.
	 */
	public void setButtonGroup(ButtonGroup bg) {
		buttonGroup = bg;
		/*
		 * call super to get the unconstrained sizes
		 */
		super.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		setUnconstrainedWidth(getMeasuredWidth());
		setUnconstrainedHeight(getMeasuredHeight());
	}

	public int getListPosition() {
		return listPosition;
	}

	public void setListPosition(int listPosition) {
		this.listPosition = listPosition;
	}

	public OnOffButtonListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(OnOffButtonListAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	/**
	 * Colors default to 0 (unset), coloredPositions to 0xf (all four drawables) and onIsTaller to
	 * true; textColor is captured here as the base color that onDraw restores.
	 */
	private void init(AttributeSet attrs) {

		textColor = getCurrentTextColor();

		/*
		 * get the info from XML attributes
		 */
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.OnOffButton);

		normalColorChange = a
				.getColor(R.styleable.OnOffButton_normalColorChange, 0);

		pressedColorMultiplier = a.getColor(
				R.styleable.OnOffButton_pressedColorMultiplier, 0);

		onColorMultiplier = a.getColor(R.styleable.OnOffButton_onColorMultiplier,
				0);
		focusedColorMultiplier = a.getColor(
				R.styleable.OnOffButton_focusedColorMultiplier, 0);

		pressedColorAdd = a.getColor(R.styleable.OnOffButton_pressedColorAdd, 0);

		onColorAdd = a.getColor(R.styleable.OnOffButton_onColorAdd, 0);
		focusedColorAdd = a.getColor(R.styleable.OnOffButton_focusedColorAdd, 0);

		focusedTextColor = a
				.getColor(R.styleable.OnOffButton_focusedTextColor, 0);
		pressedTextColor = a
				.getColor(R.styleable.OnOffButton_pressedTextColor, 0);

		rotation = a.getInteger(R.styleable.OnOffButton_rotation, UNROTATED);

		coloredPositions = a.getInteger(
				R.styleable.OnOffButton_coloredPositions, 0xf);

		tallerPadding = a.getDimensionPixelSize(
				R.styleable.OnOffButton_tallerPadding, 0);

		onIsTaller = a.getBoolean(R.styleable.OnOffButton_onIsTaller, true);

		if (rotation == ANTI_CLOCKWISE) {
			angle = 270;
		} else if (rotation == CLOCKWISE) {
			angle = 90;
		}

		// The TypedArray must be recycled after its last read and not used afterwards.
		a.recycle();
	}

	/**
	 * With a group, the group's maximum replaces this button's own width.
	 */
	private int getUnconstrainedWidth() {
		return (buttonGroup != null) ? (buttonGroup.getWidth())
				: (unconstrainedWidth);
	}

	/**
	 * Raises the group's maximum but always overwrites this button's own value, even with a
	 * smaller one.
	 */
	private void setUnconstrainedWidth(int unconstrainedWidth) {
		if (buttonGroup != null) {
			if (unconstrainedWidth > buttonGroup.unconstrainedWidth) {
				buttonGroup.unconstrainedWidth = unconstrainedWidth;
			}
		}
		this.unconstrainedWidth = unconstrainedWidth;
	}

	/**
	 * The stored height includes tallerPadding, so it is the taller state's height, and the other
	 * state removes tallerPadding. Example: a measured 40 with tallerPadding 8 is stored as 48,
	 * and is returned as 48 when on equals onIsTaller and as 40 otherwise.
	 */
	private int getUnconstrainedHeight() {
		int ret = unconstrainedHeight;
		if (buttonGroup != null) {
			ret = buttonGroup.getHeight();

		}
		if (this.on != this.onIsTaller) {
			ret -= this.tallerPadding;
		}
		return ret;
	}

	private void setUnconstrainedHeight(int unconstrainedHeight) {
		unconstrainedHeight += tallerPadding;
		if (buttonGroup != null) {
			if (unconstrainedHeight > buttonGroup.unconstrainedHeight) {
				buttonGroup.unconstrainedHeight = unconstrainedHeight;
			}
		}
		this.unconstrainedHeight = unconstrainedHeight;
	}

	/**
	 * Rotated or grouped buttons report sizes built from the recorded natural sizes: EXACTLY takes
	 * the spec size, AT_MOST caps the natural size at the spec size, and UNSPECIFIED takes the
	 * natural size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if ((rotation == UNROTATED) && (buttonGroup == null)) {
			/*
			 * don't do anything special - not constrained to the same size by
			 * the XML attributes
			 */
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			/*
			 * this is the case in which we need to collect unconstrained
			 * measurements
			 */
			if (((unconstrainedWidth == 0) && (unconstrainedHeight == 0))
					|| ((widthMeasureSpec == 0) && (heightMeasureSpec == 0))) {
				/*
				 * first time or measuring for limits
				 */
				super.onMeasure(0, 0);
				// A spec of 0 is UNSPECIFIED with size 0, the form setButtonGroup passes, so in
				// that case the natural size is recorded again; super.onMeasure(0, 0) reports the
				// unconstrained text size.
				setUnconstrainedWidth(getMeasuredWidth());
				setUnconstrainedHeight(getMeasuredHeight());
			}

			/*
			 * configure the layout appropriately for our size needs
			 */
			int w;
			int h;

			if (rotation == UNROTATED) {
				/*
				 * take the width from the parent
				 */

				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				w = MeasureSpec.getSize(widthMeasureSpec);
				if (widthMode == MeasureSpec.AT_MOST) {
					/*
					 * silly AT_MOST, limit amount of width used to our designed
					 * width
					 */
					w = Math.min(getUnconstrainedWidth(), w);
				} else if (widthMode == MeasureSpec.UNSPECIFIED) {
					/*
					 * always get what you want
					 */
					w = getUnconstrainedWidth();
				} // otherwise we use what we get

				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				h = MeasureSpec.getSize(heightMeasureSpec);
				if (heightMode == MeasureSpec.AT_MOST) {
					/*
					 * limit amount of height used to our designed height
					 */
					h = Math.min(getUnconstrainedHeight(), h);
				} else if (heightMode == MeasureSpec.UNSPECIFIED) {
					/*
					 * always get what you want
					 */
					h = getUnconstrainedHeight();
				} // otherwise we use what we get
			} else {

				// Rotated content swaps axes: the width spec is resolved against the natural
				// height, and the height spec against the natural width. Example: with a natural
				// size of 120 by 40, width AT_MOST 100 and height UNSPECIFIED give a measured 40
				// by 120.
				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				w = MeasureSpec.getSize(widthMeasureSpec);
				if (widthMode == MeasureSpec.AT_MOST) {
					/*
					 * silly AT_MOST, limit amount of height used to our designed
					 * height
					 */
					w = Math.min(getUnconstrainedHeight(), w);
				} else if (widthMode == MeasureSpec.UNSPECIFIED) {
					/*
					 * always get what you want
					 */
					w = getUnconstrainedHeight();
				} // otherwise we use what we get

				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				h = MeasureSpec.getSize(heightMeasureSpec);
				if (heightMode == MeasureSpec.AT_MOST) {
					/*
					 * silly AT_MOST, limit amount of width used to our designed
					 * width
					 */
					h = Math.min(getUnconstrainedWidth(), h);
				} else if (heightMode == MeasureSpec.UNSPECIFIED) {
					/*
					 * always get what you want
					 */
					h = getUnconstrainedWidth();
				} // otherwise we use what we get
			}

			setMeasuredDimension(w, h);

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		/*
		 * change the color of drawables
		 */
		Drawable[] drawables = getCompoundDrawables();
		// The flag walks the getCompoundDrawables order (left, top, right, bottom) as 1, 2, 4, 8.
		// Only drawables whose bit is in coloredPositions are tinted, and the text color only
		// changes when at least one such drawable exists.
		int flag = 1;
		for (Drawable d : drawables) {
			if (d != null) {
				if ((coloredPositions & flag) == flag) {
					/*
					 * want to color this drawable
					 */
					if (isEnabled()) {
						// The enabled state precedence is pressed, then on, then focused, then
						// normal. A zero multiplier and add pair clears the filter, since
						// LightingColorFilter(0, 0) would turn the drawable black.
						d.setAlpha(255);
						if (isPressed()) {
							if (pressedColorMultiplier == 0
									&& pressedColorAdd == 0) {
								d.mutate().clearColorFilter();
							} else {
								LightingColorFilter lcf = new LightingColorFilter(
										pressedColorMultiplier, pressedColorAdd);
								d.mutate().setColorFilter(lcf);
							}

							if (pressedTextColor != 0) {
								setTextColor(pressedTextColor);
							} else {
								setTextColor(textColor);
							}

						} else if (this.on) {
							if (onColorMultiplier == 0 && onColorAdd == 0) {
								d.mutate().clearColorFilter();
							} else {
								LightingColorFilter lcf = new LightingColorFilter(
										onColorMultiplier, onColorAdd);
								d.mutate().setColorFilter(lcf);
							}
							setTextColor(textColor);

						} else if (isFocused()) {

							if (focusedColorMultiplier == 0
									&& focusedColorAdd == 0) {
								d.mutate().clearColorFilter();
							} else {

								LightingColorFilter lcf = new LightingColorFilter(
										focusedColorMultiplier, focusedColorAdd);
								d.mutate().setColorFilter(lcf);
							}

							if (focusedTextColor != 0) {
								setTextColor(focusedTextColor);
							} else {
								setTextColor(textColor);
							}

						} else {
							// A multiplier of 0 plus an add color replaces the drawable's RGB with
							// normalColorChange while keeping its alpha.
							if (normalColorChange != 0) {
								LightingColorFilter lcf = new LightingColorFilter(
										0, normalColorChange);
								d.mutate().setColorFilter(lcf);
							} else {
								d.mutate().clearColorFilter();
							}
							setTextColor(textColor);

						}
					} else {
						// When disabled, the drawable drops to alpha 64, and the text keeps
						// textColor's RGB with alpha 0x40, about a quarter opacity.
						d.mutate().setAlpha(64);
						int colr = (textColor & 0xffffff) | 0x40000000;
						setTextColor(colr);
					}
				}
			}
			flag = flag << 1;
		}

		if (rotation == UNROTATED) {
			super.onDraw(canvas);
		} else {

			/*
			 * want to rotate the drawing only
			 */
			canvas.save();

			int w = getWidth();
			int h = getHeight();

			// Example with width 40 and height 120: spaceAdjustment is 80, the pivot is the scroll
			// offset plus (60, 20), and the canvas shifts by (-40, 40) before rotating. While
			// super.onDraw runs, the compound padding right shrinks and the bottom grows by 80, so
			// the text is laid out in a box 120 wide and 40 tall.
			spaceAdjustment = h - w;

			/*
			 * take into account the scroll to get the proper center point in
			 * the view
			 */
			float px = getScrollX() + (w + spaceAdjustment) / 2.0F;
			float py = getScrollY() + (h - spaceAdjustment) / 2.0F;

			if (spaceAdjustment != 0) {
				int offset = spaceAdjustment / 2;
				canvas.translate(-offset, offset);
			}
			canvas.rotate(angle, px, py);
			super.onDraw(canvas);
			// Reset before restoring, so that measuring and later padding queries see the normal
			// compound padding.
			spaceAdjustment = 0;
			canvas.restore();
		}
	}

	/**
	 * spaceAdjustment is nonzero only during the rotated draw in onDraw.
	 */
	@Override
	public int getCompoundPaddingRight() {
		return super.getCompoundPaddingRight() - spaceAdjustment;
	}
	
	
	@Override
	public int getCompoundPaddingBottom() {
		return super.getCompoundPaddingBottom() + spaceAdjustment;
	}
	
	
	@Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, this.on == this.onIsTaller? (bottom + this.tallerPadding): (bottom));
    }
	
	@Override
	public int getPaddingBottom() {
		int px = super.getPaddingBottom();
		if (this.on == this.onIsTaller){
			px -= this.tallerPadding;
		}
		return px;
	}

	/**
	 * Saved state holds the superclass state followed by the on flag as the int 1 or 0; the Parcel
	 * constructor reads in the same order that writeToParcel writes.
	 */
	public static class OnOffButtonParcel implements Parcelable {

		public static final Parcelable.Creator<OnOffButtonParcel> CREATOR = new Parcelable.Creator<OnOffButtonParcel>() {
			public OnOffButtonParcel createFromParcel(Parcel in) {
				return new OnOffButtonParcel(in);
			}

			public OnOffButtonParcel[] newArray(int size) {
				return new OnOffButtonParcel[size];
			}
		};

		Parcelable superState;
		private boolean btnOn = false;

		public OnOffButtonParcel(Parcel in) {
			this.superState = in.readParcelable(loader);
			this.btnOn = in.readInt() == 1;
		}

		public OnOffButtonParcel(Parcelable superState, boolean btnOn) {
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
		if (state instanceof OnOffButtonParcel) {
			OnOffButtonParcel testState = (OnOffButtonParcel) state;
			setOn(testState.btnOn);
			super.onRestoreInstanceState(testState.superState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return new OnOffButtonParcel(super.onSaveInstanceState(), isOn());
	}

	/**
	 * Running maxima of natural width and height across member buttons, starting at 0 and only
	 * ever raised; OnOffButton writes the private fields directly.
	 */
	public static class ButtonGroup {
		private int unconstrainedWidth;
		private int unconstrainedHeight;

		public ButtonGroup() {
			unconstrainedHeight = 0;
			unconstrainedWidth = 0;
		}

		public int getWidth() {
			return unconstrainedWidth;
		}

		public int getHeight() {
			return unconstrainedHeight;
		}
	}

}
