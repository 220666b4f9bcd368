package com.privelix.davell.model;

/**
 * Body of the SDK's "APConfig" command.
 */
public class ApConfigModel {

	private APInfo apinfo;

	public void setAPInfo(APInfo apinfo) {
		this.apinfo = apinfo;
	}
}
