/*
 * Single-method callback interface that delivers an advertiser ID string to its implementer.
 */
package com.calvemex.petmaster.tools;

public interface AdvertiserIdListener {
    void onAdvertiserIdReceived(String advertiserId);
}
