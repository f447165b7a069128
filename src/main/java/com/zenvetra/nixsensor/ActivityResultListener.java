package com.zenvetra.nixsensor;

import android.content.Intent;

// Custom interface for listening to activity result events
public interface ActivityResultListener {

    /**
     * Receives every result the activity gets, unfiltered, so implementations must check
     * requestCode themselves.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

}
