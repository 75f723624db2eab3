// Stand-in for the Mobile Ads initialization status (no adapters to report).
package com.google.android.gms.ads.initialization;

/**
 * This interface has no getAdapterStatusMap, unlike the SDK's.
 */
public interface InitializationStatus {
}
