package com.talriza.watchbase.location;

/**
 * Receives the watch's position fixes from LocationWizard.
 */
public interface LocationListener {

    void onLocationSuccess(LocationBean locationBean);

    /**
     * Gets a reason text when permission is denied or when no provider is enabled.
     */
    void onLocationFailure(String locationResult);
}
