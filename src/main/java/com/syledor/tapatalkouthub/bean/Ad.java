/*
 * Data holder for an ad's text and target address, with the picture fields from BaseBean.
 */
package com.syledor.tapatalkouthub.bean;

/** An ad for the thread footer: its picture, its text and where a tap leads. */
public class Ad extends BaseBean {
	private String adsText;
	private String adsTargetUrl;

	public String getAdsText() { return adsText; }
	public String getAdsTargetUrl() { return adsTargetUrl; }
}
