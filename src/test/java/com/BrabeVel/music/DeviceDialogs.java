package com.BrabeVel.music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for an activity's managed dialogs, which Robolectric's ShadowActivity keeps in
 * a map of its own: as on a device, showDialog prepares the dialog each time it shows, and the
 * dialogs that show are saved with the activity's state and shown again after re-creation.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(DialogMethods.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(DialogMethods.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(DialogMethods.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface DialogMethods {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
