// Stand-in for the Unity Ads 3.x banner error (com.unity3d.services.banners.BannerErrorInfo);
// callers only log it.
package com.unity3d.services.banners;

public class BannerErrorInfo {

    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
