/*
 * Holds one forum's connection and capability state, shared by screens and adapters through the
 * application. Setters fill the address and account fields, setConfig fills the capability fields
 * from a get_config map, and the cookie map is filled from outside and joined by getCookie into a
 * header. The defaults keep the queries usable before setConfig: version is empty, so every isXX
 * check is false, and guest access and signatures count as allowed.
 */
package com.syledor.tapatalkouthub.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The forum being browsed: where it is, what its server supports (from get_config), who is logged
 * in and the session cookies. Cached between visits, so it stays Serializable.
 */
public class ForumStatus implements Serializable {
	/**
	 * Kept fixed so cached copies still read back while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so shared by every instance and left out of serialization.
	 */
	public static int adNumber = 0;
	public String admob_id;
	/**
	 * Cookie name to value; serialized with the rest of the status.
	 */
	public HashMap<String, Object> cookies = new HashMap<String, Object>();

	private String url;
	private String forumName;
	private String forumId;
	private String actionId;
	private String folder;
	private String ext;
	private String forumDescription;
	private String user;
	private String password;
	/**
	 * Null until PmAdapter's get_box_info answer sets it.
	 */
	private String inboxId;
	private String outboxId;
	private String version = "";
	private int apiLevel;
	private boolean lightTheme = true;
	private boolean login;
	private boolean canPm;
	private boolean canModerate;
	private boolean supportSignature = true;
	private boolean viglinkSupport;
	private boolean disableBBCode;
	private boolean disableLatest;
	private boolean reportPost;
	private boolean supportGoUnread;
	private boolean supportGoPost;
	private boolean guestOkay = true;
	private Ad ad;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getForumName() { return forumName; }
	public void setForumName(String name) { this.forumName = name; }
	public String getForumId() { return forumId; }
	public void setForumId(String id) { this.forumId = id; }
	public String getActionId() { return actionId; }
	public void setActionId(String id) { this.actionId = id; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public String getForumDescription() { return forumDescription; }
	public void setForumDescription(String description) { this.forumDescription = description; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public String getRawPassWord() { return password; }
	/** The password as the forum's login takes it: UTF-8 bytes. */
	public byte[] getPassWord() { return password == null ? null : password.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
	public String getInboxId() { return inboxId; }
	public void setInboxId(String id) { this.inboxId = id; }
	public String getOutboxId() { return outboxId; }
	public void setOutboxId(String id) { this.outboxId = id; }
	public boolean isLightTheme() { return lightTheme; }
	public void setTheme(boolean light) { this.lightTheme = light; }
	public boolean isLogin() { return login; }
	public void setLogin(boolean login) { this.login = login; }
	public boolean isCanPm() { return canPm; }
	public void setCanPm(boolean canPm) { this.canPm = canPm; }
	public boolean isCanModerate() { return canModerate; }
	public void setCanModerate(boolean canModerate) { this.canModerate = canModerate; }
	public void setSupportSignature(boolean support) { this.supportSignature = support; }
	public void setViglinkSupport(boolean support) { this.viglinkSupport = support; }
	public boolean isDisableBBCode() { return disableBBCode; }
	public boolean isDisableLatest() { return disableLatest; }
	public boolean isReportPost() { return reportPost; }
	public boolean isSupportGoUnread() { return supportGoUnread; }
	public boolean isSupportGoPost() { return supportGoPost; }
	public boolean isGuestOkay() { return guestOkay; }
	public int getApiLevel() { return apiLevel; }
	public Ad getAd() { return ad; }
	public boolean hasAd() { return ad != null; }

	/** Moderation from the app needs the forum's api level 4 or later. */
	public boolean isVersionSupportMod() { return apiLevel >= 4; }
	/**
	 * The prefixes compare against the version lowercased by setConfig.
	 */
	public boolean isVB() { return version.startsWith("vb"); }
	public boolean isPB() { return version.startsWith("pb"); }
	public boolean isIP() { return version.startsWith("ip"); }
	public boolean isSMF() { return version.startsWith("sm"); }
	public boolean isXF() { return version.startsWith("xf"); }
	public boolean isMB() { return version.startsWith("mb"); }

	/** The forum's web address, ending with "/", that page links are built on. */
	public String getPrefectUrl() { return url.endsWith("/") ? url : url + "/"; }

	/** The cache folder name of this forum: its url without the scheme and slashes. */
	public String getCachePath() { return url.replace("http://", "").replaceAll("/", ""); }

	/** Fills the server's abilities from a get_config answer. */
	public void setConfig(Map config) {
		// Lowercased once here so the isXX prefix checks need not care about case; a missing
		// version gives the empty string.
		version = config.get("version") == null ? "" : config.get("version").toString().toLowerCase();
		// Read through toString, so both a number and a numeric string work: "4" gives 4, and
		// isVersionSupportMod becomes true.
		apiLevel = config.get("api_level") == null ? 0 : Integer.parseInt(config.get("api_level").toString());
		// An absent key resets the field to the default given here, not to its earlier value.
		guestOkay = flag(config, "guest_okay", true);
		supportGoUnread = flag(config, "goto_unread", false);
		supportGoPost = flag(config, "goto_post", false);
		reportPost = flag(config, "report_post", false);
		disableBBCode = flag(config, "disable_bbcode", false);
		disableLatest = flag(config, "disable_latest", false);
	}

	private static boolean flag(Map config, String key, boolean otherwise) {
		Object value = config.get(key);
		// True for Boolean TRUE or anything whose text is "1": Integer 1 and "1" give true, while
		// the string "true" and 0 give false.
		return value == null ? otherwise : Boolean.TRUE.equals(value) || "1".equals(value.toString());
	}

	/** The session cookies as one Cookie header. */
	public String getCookie() {
		StringBuilder sb = new StringBuilder();
		// Entries come out in HashMap order, so "a=1; b=2" may as well be "b=2; a=1"; an empty map
		// gives an empty string.
		for (Map.Entry<String, Object> e : cookies.entrySet()) {
			if (sb.length() > 0) sb.append("; ");
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
