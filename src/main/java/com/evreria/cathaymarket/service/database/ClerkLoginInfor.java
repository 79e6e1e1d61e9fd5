package com.evreria.cathaymarket.service.database;

/**
 * 店员登录信息，来自phone文件的一项"手机号,说明"
 */
public class ClerkLoginInfor {
	private final String mClerkPhone;
	private final String mInfor;

	public ClerkLoginInfor(String clerkPhone, String infor) {
		mClerkPhone = clerkPhone;
		mInfor = infor;
	}

	public String getClerkPhone() {
		return mClerkPhone;
	}
}
