package app.country2;

/**
 * One ad of the ad.getAd list (filled by app.api.AdListRequest.parseAd).
 */
public class AdItem {
    /** ad_id, sent back with ad.view */
    public String adId;
    /** url: page opened when the ad is tapped */
    public String linkUrl;
    /** img: the ad picture */
    public String imageUrl;
    /** display_second: how long the splash shows the ad */
    public int duration;
    /** timeout */
    public int timeout;
}
