package com.rendador.decoder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio fingerprint (sigtype "fft20") with the format of the audio it was taken from: the
 * signature text, the number of sample frames analysed, the sample rate and channel count. It
 * is kept in the identify screen's saved state, so it is Parcelable.
 */
public class Signature implements Parcelable
{
    private final String sig;
    private final int length;
    private final int rate;
    private final int chans;

    public Signature(String sig, int length, int rate, int chans)
    {
        this.sig = sig;
        this.length = length;
        this.rate = rate;
        this.chans = chans;
    }

    public String getSig()
    {
        return sig;
    }

    public int getLength()
    {
        return length;
    }

    public int getRate()
    {
        return rate;
    }

    public int getChans()
    {
        return chans;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(sig);
        out.writeInt(length);
        out.writeInt(rate);
        out.writeInt(chans);
    }

    public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>()
    {
        public Signature createFromParcel(Parcel in)
        {
            return new Signature(in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        public Signature[] newArray(int size)
        {
            return new Signature[size];
        }
    };
}
