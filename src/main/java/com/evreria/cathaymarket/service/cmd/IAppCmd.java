/*
 * Marker for commands whose executor is the MktApp instance.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.MktApp;

public interface IAppCmd extends ICmd<MktApp> {

}
