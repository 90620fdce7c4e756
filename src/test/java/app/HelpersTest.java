/*
 * Tests one helper per test method, feeding it real framework objects from Robolectric (resources,
 * attribute sets, parcels) and checking the value it hands back. The parcel tests recycle their
 * parcels, and each test builds its own.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.drawable.DrawableLoader;
import app.layout.GravityLayoutParams;
import app.parcel.ParcelVersionedParcel;
import app.parcel.VersionedParcel;
import app.state.AbsSavedState;

/**
 * The helpers that the app carries for other code.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawableLoaderLoadsTheDrawableOfAnId() {
        Drawable drawable = DrawableLoader.loadDrawable(context, android.R.drawable.ic_delete);
        // A positive intrinsic width shows that a real image was decoded rather than an empty
        // drawable returned.
        assertTrue(drawable.getIntrinsicWidth() > 0);
    }

    @Test
    public void gravityLayoutParamsReadLayoutGravity() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "bottom|end")
                .build();
        GravityLayoutParams params = new GravityLayoutParams(context, attrs) {};
        // The flag string "bottom|end" is expected to be parsed into the OR of both gravity bits.
        assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
    }

    @Test
    public void versionedParcelReadsWrittenFieldsSkippingOthers() throws Exception {
        Parcel parcel = Parcel.obtain();
        ParcelVersionedParcel writer = new ParcelVersionedParcel(parcel, 0, 0, "");
        // Each field id is followed by a payload written straight to the parcel, not through the
        // writer.
        writer.writeField(1);
        parcel.writeString("one");
        writer.writeField(2);
        parcel.writeInt(2);
        writer.writeField(3);
        parcel.writeString("three");

        // The reader spans the whole written data up to dataSize().
        ParcelVersionedParcel reader = new ParcelVersionedParcel(parcel, 0, parcel.dataSize(), "");
        assertTrue(reader.readField(1));
        assertEquals("one", parcel.readString());
        // Asking for field 3 right after reading field 1 expects the reader to skip field 2
        // together with its int payload.
        assertTrue(reader.readField(3));
        assertEquals("three", parcel.readString());
        // The missing-field read runs on a daemon thread with a 10-second limit. A reader that
        // loops fails the test with a timeout instead of hanging it, and the daemon flag keeps a
        // stuck thread from holding the JVM open.
        FutureTask<Boolean> missing = new FutureTask<>(() -> reader.readField(4));
        Thread thread = new Thread(missing);
        thread.setDaemon(true);
        thread.start();
        assertFalse(missing.get(10, TimeUnit.SECONDS));
        parcel.recycle();

        // An empty parcel holds no field at all, so the read gives false.
        assertFalse(new ParcelVersionedParcel(Parcel.obtain(), 0, 0, "").readField(1));
        // The expected class is the given class's name with "Parcelizer" appended, in the same
        // package. Bundle has no such class, so the lookup throws.
        assertEquals(HelpersTestParcelizer.class, VersionedParcel.getParcelizerClass(HelpersTest.class));
        assertThrows(ClassNotFoundException.class, () -> VersionedParcel.getParcelizerClass(Bundle.class));
    }

    @Test
    public void savedStateRoundTripsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        AbsSavedState.EMPTY_STATE.writeToParcel(parcel, 0);
        // The rewind is needed, since the read would otherwise start past the written data.
        parcel.setDataPosition(0);
        // assertSame checks that the creator returns the shared singleton, not a copy.
        assertSame(AbsSavedState.EMPTY_STATE, AbsSavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        Parcel full = Parcel.obtain();
        // A Bundle super state makes writeToParcel write a non-null parcelable, which
        // ParcelableCreator rejects.
        new AbsSavedState(new Bundle()) {}.writeToParcel(full, 0);
        full.setDataPosition(0);
        assertThrows(IllegalStateException.class, () -> AbsSavedState.CREATOR.createFromParcel(full));
        full.recycle();
    }
}

/** The Parcelizer that VersionedParcel.getParcelizerClass finds for HelpersTest. */
class HelpersTestParcelizer {
}
