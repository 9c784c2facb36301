/*
 * Holds one analytic sub-contract entry that Contract.setAnalyticContracts builds from a JSON
 * group: a contract key, a profile code, a provider code and a description.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class AnalyticContract implements Serializable {

	/**
	 * Arguments map by position, not by name: productCode fills serviceProfileCode and
	 * contractCode fills serviceProviderCode.
	 */
	public AnalyticContract(String contractKey, String productCode, String contractCode, String description) {
		super();
		this.vodafoneContractKey = contractKey;
		this.serviceProfileCode = productCode;
		this.serviceProviderCode = contractCode;
		this.description = description;
	}
	public String vodafoneContractKey;
	public String serviceProfileCode;
	public String serviceProviderCode;
	public String description;
}
