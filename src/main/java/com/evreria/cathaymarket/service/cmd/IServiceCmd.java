/*
 * Marker for commands executed by MktService.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.MktService;

public interface IServiceCmd extends ICmd<MktService> {
	
}
