/*
 * Marker for commands executed by MktRouterCommMgr.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;

public interface ICommCmd extends ICmd<MktRouterCommMgr>{

}
