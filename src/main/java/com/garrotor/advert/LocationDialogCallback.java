package com.garrotor.advert;

/**
 * Receives the outcome of LocationDialogHandler.showLocationDialog.
 */
public interface LocationDialogCallback {

    /**
     * Callback of the LocationDialogResult action
     * 
     * @param locationDialogResult
     *            result
     */
    public void locationDialogResult(LocationDialogHandler.LocationDialogResult locationDialogResult);
}
