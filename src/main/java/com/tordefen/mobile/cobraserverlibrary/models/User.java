package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String user;
	private transient String sessionId;
	private String actorAccountId;
	private String password;
	private String access_token;
	private long expires_at;
	private String skin;
	private Boolean smiAccount;
	private String smiUser;
	private boolean hzValues = false; // by default is false
    
	//Cached response
	private ArrayList<Contract> contracts = new ArrayList<Contract>();
	
	
	public boolean isHzValues() {
		return hzValues;
	}

	public void setHzValues(boolean hzValues) {
		this.hzValues = hzValues;
	}

	/**
	 * @return the access_token
	 */
	public String getAccess_token() {
		return access_token;
	}

	/**
	 * @param access_token the access_token to set
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	/**
	 * @return the expires_at
	 */
	public long getExpires_at() {
		return expires_at;
	}

	/**
	 * @param expires_at the expires_at to set
	 */
	public void setExpires_at(long expires_at) {
		this.expires_at = expires_at;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the actorAccountId
	 */
	public String getActorAccountId() {
		return actorAccountId;
	}

	/**
	 * @param actorAccountId the actorAccountId to set
	 */
	public void setActorAccountId(String actorAccountId) {
		this.actorAccountId = actorAccountId;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * @return the contracts
	 */
	public ArrayList<Contract> getContracts() {
		return contracts;
	}

	/**
	 * @param contracts the contracts to set
	 */
	public void setContracts(ArrayList<Contract> contracts) {
		this.contracts = contracts;
	}
	
	public Contract getContract(int i) {
		if (contracts == null || contracts.isEmpty()) {
			return null;
		}
		if (i < 0 || i >= contracts.size()) {
			i = 0;
		}
		return contracts.get(i);
	}
	
	public int getNumOfContracts() {
		return contracts == null ? 0 : contracts.size();
	}
	
	public int getNumOfAnalyticContracts() {
		return contracts == null ? 0 : contracts.size();
	}
	
	
	/**
	 * @return the skin
	 */
	public String getSkin() {
		return skin;
	}

	/**
	 * @param skin the skin to set
	 */
	public void setSkin(String skin) {
		this.skin = skin;
	}

	public Boolean getSmiAccount() {
		if(smiAccount != null && smiAccount)
			return true;
		else
			return false;
	}

	public void setSmiAccount(Boolean smiAccount) {
		this.smiAccount = smiAccount;
	}
	
	public String getSmiUser() {
		return smiUser;
	}

	public void setSmiUser(String smiUser) {
		this.smiUser = smiUser;
	}
	
}
