package com.rendador.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's song data crosses process lines in Parcels (IMusicListener, the playback service,
 * intent extras), so what is read back must be what was written.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

    @Test
    public void metaDataSurvivesAParcel() {
        MetaData meta = new MetaData("Artist", "Album", "Title", 7, 8L, 9, 10L, 215000L, 1999, 4,
                "/music/a.mp3", true, false, true, true, false);
        meta.setGsid(11L);

        Parcel parcel = Parcel.obtain();
        meta.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MetaData back = MetaData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Artist", back.getArtist());
        assertEquals("Album", back.getAlbum());
        assertEquals("Title", back.getTitle());
        assertEquals(8L, back.getArtistAlbumId());
        assertEquals(9L, back.getTrackId());
        assertEquals(11L, back.getGsid());
        assertEquals(215000L, back.getDuration());
        assertEquals(1999, back.getCore().getYear());
        assertEquals(4, back.getTracknum());
        assertEquals("/music/a.mp3", back.getPathname());
        assertFalse(back.isDefaultArt());
        assertTrue(back.isStreaming());
        assertTrue(back.isMissingTags());
    }

    /**
     * A picked identification goes to the tag editor as its CoreMetaData extra.
     */
    @Test
    public void songIdDataArrivesAsItselfAndAsCoreMetaData() throws Exception {
        SongIdData data = new SongIdData(new JSONObject("{\"artist\":\"A\",\"album\":\"B\",\"title\":\"C\","
                + "\"genre\":\"Rock\",\"year\":1971,\"track\":3,\"imageURLSmall\":\"http://s\","
                + "\"imageURLLarge\":\"http://l\",\"albumScore\":0.75}"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        parcel.setDataPosition(0);
        Parcelable back = parcel.readParcelable(MetaDataTest.class.getClassLoader());
        parcel.recycle();

        assertTrue(back instanceof SongIdData);
        CoreMetaData core = (CoreMetaData) back;
        assertEquals("A", core.getArtist());
        assertEquals("B", core.getAlbum());
        assertEquals("C", core.getTitle());
        assertEquals("Rock", core.getGenre());
        assertEquals(1971, core.getYear());
        assertEquals(3, core.getTrackNum());
        assertEquals("http://l", ((SongIdData) back).getImageURLLarge());
        assertEquals(0.75, ((SongIdData) back).getAlbumScore(), 0);
    }
}
