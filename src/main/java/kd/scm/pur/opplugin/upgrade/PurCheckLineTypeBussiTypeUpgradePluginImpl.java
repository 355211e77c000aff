package kd.scm.pur.opplugin.upgrade;

/**
 * Named only as the logger class of PurInvioceEntryPayTypeUpgradePluginImpl.
 */
public class PurCheckLineTypeBussiTypeUpgradePluginImpl {
}
