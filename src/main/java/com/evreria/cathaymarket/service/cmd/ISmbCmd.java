/*
 * Marker for commands executed by MktSmbMgr.
 */
package com.evreria.cathaymarket.service.cmd;

import com.evreria.cathaymarket.service.smb.MktSmbMgr;

public interface ISmbCmd extends ICmd<MktSmbMgr>{

}
