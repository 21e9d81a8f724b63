package com.calvemex.petmaster.tools;

/**
 * Callback through which an advertiser ID string is handed to the listener.
 */
public interface AdvertiserIdListener {
    public abstract void onAdvertiserIdReceived(String advertiserId);
}
