/*
 * A conversion plug-in with no overrides, keeping base behaviour.
 */
package kd.scmc.im.formplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

public class WarehouseMgDataInitBotpPlugin extends AbstractConvertPlugIn {
	
}
