/*
 * Maps each playable class to a kind whose ordinal is both its persisted hex digit and its parcel
 * form. A static map filled from values() answers reverse lookups by class. The parcel creator
 * rebuilds a constant from the stored ordinal, so reordering or inserting constants changes what
 * saved records and parcels decode to.
 */
package com.rendador.playable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public enum PlayableType implements IPlayableType
{
	LOCAL_AUDIO(LocalAudioPlayable.class),
	LOCAL_REC(LocalRecPlayable.class),
	REMOTE_AUDIO(RemoteAudioPlayable.class),
	REMOTE_REC(RemoteRecPlayable.class),
	CONTEST(ContestPlayable.class),
	SESSION_REC(SessionRec.class),
	STATION(RhapsodyStation.class),
	SHOUTCAST(ShoutcastPlayable.class)
	,
	;

	private static final HashMap<Class<? extends Playable>, PlayableType> map = new HashMap<Class<? extends Playable>, PlayableType>(values().length);
    static {
        for (PlayableType s : PlayableType.values()) {
            map.put(s.cls, s);
        }
    }

    /**
     * Matches the exact class only, so a subclass that has no constant of its own yields null.
     */
    static PlayableType get(final Class<? extends Playable> cls) { return map.get(cls); }

    private Class<? extends Playable> cls;

	private PlayableType(Class<? extends Playable> cls) { this.cls = cls; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<IPlayableType> CREATOR
			= new Parcelable.Creator<IPlayableType>() {
		public PlayableType createFromParcel(Parcel in) {
			final int val = in.readInt();
			return PlayableType.values()[val];
		}

		public PlayableType[] newArray(int size) {
			return new PlayableType[size];
		}
	};

	@Override
	public int describeContents() { return 0; }
}
