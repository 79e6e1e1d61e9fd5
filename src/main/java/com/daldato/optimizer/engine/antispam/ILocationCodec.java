/*
 * Declares number-to-location lookups and the province and city hierarchy behind them.
 */
package com.daldato.optimizer.engine.antispam;

import java.util.List;
import java.util.Set;

public interface ILocationCodec {

	/**
	 * The simpler form. The three-argument overload lets the caller choose whether the operator
	 * and the real location are added.
	 */
	public String getLocation(String strNumber);

	/**
	 * 获得归属地，可选择包含运营商和是否包含真实的地址
	 */
	public String getLocation(String strNumber, boolean includeOperator,
			boolean includeRealLocation);

	/**
	 * A separate lookup from getLocation, also keyed by the number string.
	 */
	public String getPublicLocation(String strNumber);

	/**
	 * 获得所有省份
	 */
	public Set<String> getProvinceSet();

	/**
	 * 获得省份下的城市
	 *
	 * @return 每项为两个元素的String数组
	 */
	public List<String[]> getCitiesForProvince(String strProvince);

	/**
	 * 获得城市的上一级省份
	 */
	public String getProviceForCity(String strCityId);

}
