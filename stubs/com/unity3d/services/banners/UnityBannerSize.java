// Stand-in for the Unity Ads 3.x banner size (com.unity3d.services.banners.UnityBannerSize).
package com.unity3d.services.banners;

public class UnityBannerSize {

    public UnityBannerSize(int width, int height) {
    }
}
